/*
 * CheckBoxPreference whose title can wrap over several lines; the four constructors only pass
 * their arguments up to the superclass.
 */
package net.mivorio.dev341420.app413745;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
   {
   public CustomCheckboxPreference(
      Context context)
      {
      super(context);
      }

   public CustomCheckboxPreference(
      Context context,
      AttributeSet attrs, int defStyleAttr, int defStyleRes)
      {
      super(context, attrs, defStyleAttr, defStyleRes);
      }

   public CustomCheckboxPreference(
      Context context,
      AttributeSet attrs,
      int defStyleAttr)
      {
      super(context, attrs, defStyleAttr);
      }

   public CustomCheckboxPreference(
      Context context,
      AttributeSet attrs)
      {
      super(context, attrs);
      }

   @Override
   public final void onBindViewHolder(
      PreferenceViewHolder holder)
      {
      super.onBindViewHolder(holder);
      // Let long titles wrap instead of being cut off
      TextView title = ((TextView)holder.findViewById(android.R.id.title));
      // findViewById returns null when the bound layout has no view with that id, so the title is
      // only changed when one exists.
      if (title != null)
         title.setSingleLine(false);
      }
   }
