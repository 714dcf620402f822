/*
 * Receives each FragmentEvent that FragmentMonitor records, synchronously on the recording thread.
 */
package com.welvilio.fragment;

public interface FragmentListener
{
  void onFragmentData(FragmentEvent paramFragmentEvent);
}
