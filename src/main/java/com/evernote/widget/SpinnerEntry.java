/*
 * Label and key pair that CursorSpinnerAdapter.getItem builds for one row.
 */
package com.evernote.widget;

final class SpinnerEntry 
{
  public String label = null;
  public String key   = null;

  public SpinnerEntry(String stringLabel, String stringKey) 
  {
    super();
    label = stringLabel;
    key   = stringKey;
  }
}
