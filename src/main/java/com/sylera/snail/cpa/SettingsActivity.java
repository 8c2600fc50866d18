/*
 * Hosts the settings screen. launch passes the type under "KEY", and createFragment returns
 * SettingFragment only for type 1 and null for any other value.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.setting.ui.SettingFragment;

public class SettingsActivity extends SingleFragmentActivity
{

	@Override
	protected Fragment createFragment(short type)
	{
		switch(type)
		{
		case 1:
			return new SettingFragment();
		}
		
		return null;
	}
	
	public static void launch(Activity act, short type)
	{
		Intent intent = new Intent(act,SettingsActivity.class);
		intent.putExtra("KEY",type);
		act.startActivity(intent);
	}
	
}
