/*
 * Checks what GameAct shows over the game once the intro has ended. This covers the quit alert and
 * the custom CDialog, and the input and chat overlays that hand text to GameRenderer. It also
 * covers the location settings and update download intents, and the username taken from Google
 * accounts. An overlay is found as the last child of the content frame, and its buttons as
 * children of the overlay's third child.
 */
package cn.galtatro.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
	GameAct act;

	@Before
	public void startGame() {
		act = Start.launch(new IInAppBillingService.Stub()).get();
		Start.endIntro(act);
	}

	/** Sends a UI message as the game does. */
	void send(int what) {
		act.mHandler.sendEmptyMessage(what);
		shadowOf(act.getMainLooper()).idle();
	}

	/** Sends a UI message and returns the overlay it shows. */
	ViewGroup show(int what) {
		send(what);
		ViewGroup content = act.findViewById(android.R.id.content);
		// The overlay is taken to be the last view added to the content frame.
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	/** A frame of the renderer, as the GL thread draws it on a device. */
	static void drawFrame() {
		// A dynamic proxy implements GL10 with every call returning null, so glClear does nothing
		// and the frame only processes the static hand-over flags.
		GameRenderer.instance.onDrawFrame((GL10) Proxy.newProxyInstance(
				GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null));
	}

	static View button(ViewGroup overlay, int index) {
		// Buttons sit in the overlay's third child; in chat, index 1 clears the field and index 2
		// sends.
		return ((ViewGroup) overlay.getChildAt(2)).getChildAt(index);
	}

	@Test
	public void backKeyAsksToQuitAndCancelKeepsPlaying() {
		act.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Выйти из игры?", shadowOf(dialog).getMessage());
		assertEquals("Выйти", dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.getText());
		// The negative button must close the alert and leave the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(act.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(act.isFinishing());
	}

	@Test
	public void gameExitShowsCustomDialogThatCloseAndCancelClose() {
		act.GameExit();
		CDialog dialog = (CDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Выйти из игры?", dialog.text_content.getText().toString());
		assertEquals("Выйти", dialog.btn_ok.getText().toString());
		assertEquals("Отмена", dialog.btn_cancel.getText().toString());
		dialog.btn_cancel.performClick();
		assertFalse(dialog.isShowing());

		act.GameExit();
		dialog = (CDialog) ShadowDialog.getLatestDialog();
		// The close image button must dismiss the dialog just as Cancel does.
		dialog.btn_close.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void inputOverlayHandsTextToRenderer() {
		ViewGroup input = show(GameAct.UI_SHOW_INPUT);
		assertEquals(View.VISIBLE, input.getVisibility());
		((EditText) input.getChildAt(1)).setText("Ваня");
		// OK hides the overlay and sets isInputText. The text reaches the renderer only on the
		// next drawn frame, which also clears the flag.
		button(input, 1).performClick();
		assertEquals(View.GONE, input.getVisibility());
		assertTrue(GameRenderer.isInputText);
		drawFrame();
		assertEquals("Ваня", GameRenderer.instance.input);
		assertFalse(GameRenderer.isInputText);

		show(GameAct.UI_SHOW_INPUT);
		((EditText) input.getChildAt(1)).setText("черновик");
		// Cancel clears the field, so pressing OK on the reopened overlay hands over an empty
		// string.
		button(input, 0).performClick();
		assertEquals(View.GONE, input.getVisibility());
		assertEquals("", ((EditText) input.getChildAt(1)).getText().toString());
		show(GameAct.UI_SHOW_INPUT);
		button(input, 1).performClick();
		assertEquals("", GameRenderer.inputText);
	}

	@Test
	public void chatOverlaySendsTextWithEmoticonsOrLeavesMessage() {
		ViewGroup chat = show(GameAct.UI_SHOW_CHAT);
		act.setChatDefault("Чат", "привет");
		assertEquals("Чат", ((TextView) chat.getChildAt(0)).getText().toString());
		EditText text = (EditText) chat.getChildAt(1);
		assertEquals("привет", text.getText().toString());
		// Button 1 empties the chat field that setChatDefault filled.
		button(chat, 1).performClick();
		assertEquals("", text.getText().toString());
		TableLayout emoticons = (TableLayout) ((ViewGroup) ((ViewGroup) chat
				.getChildAt(3)).getChildAt(0)).getChildAt(0);
		((TableRow) emoticons.getChildAt(0)).getChildAt(2).performClick();
		((TableRow) emoticons.getChildAt(1)).getChildAt(6).performClick();
		// Tapping emoticon cells appends their tags to the text in tap order.
		assertEquals("[GIF3][GIF14]", text.getText().toString());

		// With defaultInput empty, sending adds the text to the renderer's chat messages. With
		// "leaveMessage", the text goes to editResult instead, and the chat list keeps its single
		// message.
		GameAct.defaultInput = "";
		button(chat, 2).performClick();
		assertEquals(View.GONE, chat.getVisibility());
		assertEquals("[GIF3][GIF14]", GameRenderer.instance.chatMsgs.get(0));

		GameAct.defaultInput = "leaveMessage";
		show(GameAct.UI_SHOW_CHAT);
		text.setText("до встречи");
		button(chat, 2).performClick();
		assertEquals("до встречи", GameRenderer.instance.editResult);
		assertEquals(1, GameRenderer.instance.chatMsgs.size());
	}

	@Test
	public void locationSettingsAndUpdateDownload() {
		send(GameAct.UI_LOCATION_SETTING);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(act).getNextStartedActivity().getAction());

		// The update URL must open with ACTION_VIEW, and the activity must finish.
		GameAct.updateUrl = "http://localhost:8080/cos.apk";
		send(GameAct.UI_DOWNLOAD);
		Intent download = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(GameAct.updateUrl, download.getDataString());
		assertTrue(act.isFinishing());
	}

	@Test
	public void usernameIsFirstGoogleAccountBeforeAt() {
		// With no accounts the name is empty. With several, it is the first Google account's name,
		// cut before the @.
		assertEquals("", act.getUsername());
		AccountManager accounts = AccountManager.get(act);
		shadowOf(accounts).addAccount(new Account("player.one@gmail.com",
				"com.google"));
		shadowOf(accounts).addAccount(new Account("other@gmail.com",
				"com.google"));
		assertEquals("player.one", act.getUsername());
	}
}
