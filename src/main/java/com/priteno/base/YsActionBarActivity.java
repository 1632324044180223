/*
 * Gives activities a setTitle that wraps the whole title in a TypefaceSpan built with a font file
 * name and passes it to the support action bar.
 */
package com.priteno.base;

import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;

import com.peldatro.hootloop.TypefaceSpan;

public class YsActionBarActivity extends ActionBarActivity
{
  public void setTitle (CharSequence title)
  {
    SpannableString s = new SpannableString(title);
    s.setSpan(new TypefaceSpan(this, "ProximaNova-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    getSupportActionBar().setTitle(s);
  }
}
