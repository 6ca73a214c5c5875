/*
 * Broadcast receiver whose empty onReceive does nothing with any intent it is delivered.
 */
package com.eldevan.popsunda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
  public AudioIntentReceiver()
  {
  }

  @Override
  public void onReceive(Context context,Intent intent)
  {
  }
}
