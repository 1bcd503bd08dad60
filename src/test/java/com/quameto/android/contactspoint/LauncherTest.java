/*
 * Robolectric tests of MainActivity at start: the code and PIN screen it shows, the notification
 * channels it leaves, the help page it opens, and how Download reacts to an empty field. Each test
 * binds a fresh service through TestHost before launching.
 */
package com.quameto.android.contactspoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quameto.android.contactspoint.fragment.CodePinFragment;
import com.quameto.android.contactspoint.fragment.HelpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void startShowsCodePinEntryAndCreatesTheSilentChannel() {
		MainActivity activity = TestHost.launch().get();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof CodePinFragment);
		assertNotNull(activity.findViewById(R.id.input_code));

		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The V2 progress channel has no sound, and the channel without the suffix does not exist.
		assertNull(nm.getNotificationChannel("CP_PROGRESS_CHANNEL_ID_V2").getSound());
		assertNull(nm.getNotificationChannel("CP_PROGRESS_CHANNEL_ID"));
	}

	@Test
	public void helpControlOpensHelpPage() {
		MainActivity activity = TestHost.launch().get();
		activity.findViewById(R.id.button_help).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Help starts HelpActivity through an explicit component.
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

		// Recreated, as on a rotation, it shows the same page.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().recreate().get();
		// The page is looked up after recreate, so the check covers the restored activity.
		Fragment page = help.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(page instanceof HelpFragment);
		// The text is taken from the first child of the page's root view.
		TextView text = (TextView) ((android.view.ViewGroup) page.getView()).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), text.getText().toString());
	}

	@Test
	public void emptyCodeOrPinOnlyMovesTheFocus() {
		ActivityController<MainActivity> controller = TestHost.launch();
		MainActivity activity = controller.get();
		EditText code = activity.findViewById(R.id.input_code);
		EditText pin = activity.findViewById(R.id.input_pin);

		// Code is left empty, so the tap only moves focus to the code field.
		pin.setText("1234");
		activity.findViewById(R.id.button_download).performClick();
		assertTrue(code.hasFocus());

		code.setText("ABC");
		pin.setText("");
		activity.findViewById(R.id.button_download).performClick();
		assertTrue(pin.hasFocus());
		// With only the PIN empty, the button stays enabled and no permission is requested, so no
		// import starts.
		assertTrue(activity.findViewById(R.id.button_download).isEnabled());
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
