/*
 * Receives each recorded ActivityEvent, plus a separate reset notification.
 */
package com.welvilio.activity2;

public interface ActivityListener
{
  void onActivityData(ActivityEvent paramActivityEvent);
  
  void onReset();
}
