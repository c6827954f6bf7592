/*
 * Drives the real screens under Robolectric, building each next activity from the intent the
 * previous one started, which nextStarted takes from the shadow application. The app's state lives
 * in Home's static members and in the app, web and hub fields inherited from AppTestCase, and the
 * tests read and set those directly as well as clicking views. Network work is awaited with
 * waitFor, while delayed messages and timeouts are reached by advancing the main looper with
 * idleFor. Most account tests start from twoAccounts, which logs the owner in and then adds the
 * cottage, leaving the cottage's house current.
 */
package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.CodeActivity;
import com.mimeren.lightwaverf.activity.EventActionsActivity;
import com.mimeren.lightwaverf.activity.HomesActivity;
import com.mimeren.lightwaverf.activity.IntroActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.LoginActivity;
import com.mimeren.lightwaverf.activity.RegisterActivity;
import com.mimeren.lightwaverf.activity.RegisterLwlActivity;
import com.mimeren.lightwaverf.container.HubDevice;
import com.mimeren.lightwaverf.container.LwlHub;
import com.mimeren.lightwaverf.container.WflHub;
import com.mimeren.lightwaverf.model.Account;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Logging in, registering a hub and switching between the accounts stored on the phone, against
 * the hub and web stand-ins.
 */
public class AccountsTest extends AppTestCase {
    private static final String EMAIL = "owner@home.test";
    private static final String PASSWORD = "1234";
    private static final String OTHER_EMAIL = "cottage@home.test";
    private static final String OTHER_PASSWORD = "5678";
    /**
     * The two MACs share their first three bytes and differ in the fourth, 01 against 21, so they
     * fall on either side of the hub-type split that registration tests.
     */
    private static final String WFL_MAC = "74:0A:BC:01:02:03";
    private static final String LWL_MAC = "74:0A:BC:21:02:03";

    // ---- LoginActivity

    @Test
    public void demoLoginOpensTheMainScreenWithoutTheServer() {
        // the web stand-in has no such account: a login there would fail
        LoginActivity login = login(startApp());
        // The demo login is expected to succeed although no such account exists on the web side,
        // so it must never reach the server.
        enter(login, "demo", "0000");

        Intent main = nextStarted();
        assertEquals(LightWaveRFActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(Home.getLoggedIn() && Home.getDemoMode());
        assertTrue(ShadowToast.showedToast(login.getString(R.string.message16)));
        // Building the main screen from the started intent checks that it now stays open instead
        // of sending the user back to log in.
        assertFalse(Robolectric.buildActivity(LightWaveRFActivity.class, main).setup().get().isFinishing());
        // the Events tab has Arrive home and Leave home; Arrive home, with no actions yet, opens its action editor
        assertEquals(List.of("Arrive home", "Leave home"), Home.getEventNames());
        Home.zonesActivity.findViewById(R.id.zoneHomeProfileButton).performClick();
        Intent arrive = shadowOf(app).getNextStartedActivity();
        assertEquals(EventActionsActivity.class.getName(), arrive.getComponent().getClassName());
        assertEquals("Arrive home", arrive.getStringExtra("eventName"));
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndClearsTheStoredCredentials() throws Exception {
        web.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge"));
        Intent start = startApp();
        // The credentials are stored before the login screen is built, so it opens with the email
        // already filled in.
        Home.setEmail(EMAIL, false);
        Home.setPassword(PASSWORD, false);
        LoginActivity login = login(start);
        // a returning user has the email filled in
        assertEquals(EMAIL, ((TextView) login.findViewById(R.id.login_email)).getText().toString());

        // The right email with a wrong password; the error toast only follows the web reply, so
        // the test polls the latest toast.
        enter(login, EMAIL, "4321");
        String error = login.getString(R.string.login_error6);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Home.getLoggedIn());
        // A refused login is expected to wipe the stored email and password to empty strings, not
        // to null.
        assertEquals("", Home.getEmail());
        assertEquals("", Home.getPassword());
    }

    @Test
    public void theOtherLoginButtonsOpenWhatTheySay() {
        LoginActivity login = login(startApp());
        login.findViewById(R.id.video_btn).performClick();
        // nextStarted removes each intent as it reads it, so every click is checked against its
        // own intent only.
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=jjM9f-7tbTc"), nextStarted().getData());
        // Following the video link leaves the login panel showing.
        assertEquals(View.GONE, login.findViewById(R.id.videoPanel).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginPanel).getVisibility());

        login.findViewById(R.id.forgotten_btn).performClick();
        // The forgotten-password button opens a dialog in the app instead of starting another
        // screen.
        assertEquals("Forgotten password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        login.findViewById(R.id.find_btn).performClick();
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("http://www.vendor.example/find-an-installer", installer.getDataString());

        login.findViewById(R.id.register_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- RegisterActivity

    @Test
    public void registerChecksEachFieldWithItsMessage() {
        RegisterActivity register = register(startApp());
        // Each value is meant to fail one field's check, and a single press must set all four
        // errors at once.
        fill(register, "", "owner@home", "123", "0102");
        register.findViewById(R.id.action_button_positive).performClick();

        assertEquals(register.getString(R.string.register_error1), error(register, R.id.name_txt));
        assertEquals(register.getString(R.string.register_error3), error(register, R.id.email_txt));
        assertEquals(register.getString(R.string.register_error4), error(register, R.id.pwd_txt));
        assertEquals(register.getString(R.string.register_error5), error(register, R.id.hubMac));
        // Focus goes to the first field in error, the name.
        assertTrue(register.findViewById(R.id.name_txt).hasFocus());
        // While any field is in error, no screen opens.
        assertNull(nextStarted());
    }

    @Test
    public void registerStoresTheEntryAndTheHubMacPicksTheNextScreen() {
        Intent start = startApp();
        RegisterActivity register = register(start);
        // Only the six digits after the fixed prefix are typed; the field is expected to show the
        // full MAC with colons.
        fill(register, "Owner", EMAIL, PASSWORD, "010203");
        assertEquals(WFL_MAC, ((TextView) register.findViewById(R.id.hubMac)).getText().toString());
        register.findViewById(R.id.action_button_positive).performClick();

        // A WflHub goes on to the code screen.
        assertEquals(CodeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Owner", Home.getName());
        assertEquals(EMAIL, Home.getEmail());
        assertEquals(PASSWORD, Home.getPassword());
        assertEquals(WFL_MAC, Home.getMac());
        assertTrue(app.getHub() instanceof WflHub);
        assertEquals(WFL_MAC, app.getHub().getMacAddress());

        // a fourth MAC byte of 20 or more (read as decimal) makes an LwlHub
        register = register(start);
        // A null name makes fill skip the three text fields, so on this fresh register screen only
        // the MAC is retyped.
        fill(register, null, null, null, "210203");
        register.findViewById(R.id.action_button_positive).performClick();
        assertEquals(RegisterLwlActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(app.getHub() instanceof LwlHub);
        assertEquals(LWL_MAC, app.getHub().getMacAddress());
    }

    // ---- CodeActivity

    @Test
    public void theCodeSentToTheHubIsCheckedAndTheRightOneRegistersWithTheSavedHouse() throws Exception {
        web.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge", "Kitchen"));
        startApp();
        // The code screen starts from what registration would have stored.
        registered(WFL_MAC);
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        // Opening the code screen must lead to a pin being held on the web side for this MAC, and
        // that pin is the right answer.
        waitFor(() -> web.getPin(WFL_MAC) != null);
        int pin = Integer.parseInt(web.getPin(WFL_MAC));

        // A three-digit code and a wrong four-digit code must give different messages.
        enterCode(code, "999");
        assertEquals(code.getString(R.string.register_error6), dialogMessage());
        // A different code of the same length: a pin of 1234 tries 1235, and a pin of 9998 tries
        // 1000.
        enterCode(code, String.valueOf(pin == 9998 ? 1000 : pin + 1));
        assertEquals(code.getString(R.string.register_error7), dialogMessage());

        enterCode(code, String.valueOf(pin));
        waitFor(code::isFinishing);
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(Home.getLoggedIn() && Home.getRegistered());
        // The house is loaded from the settings stored with the account, so its zones are Lounge
        // and Kitchen.
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());
        // Registering leaves exactly one stored account, this one.
        assertEquals(List.of(EMAIL), accountEmails());
    }

    @Test
    public void resendSendsTheSameCodeAndANewAccountIsPushed() throws Exception {
        startApp();
        registered(WFL_MAC);
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        waitFor(() -> web.getPin(WFL_MAC) != null);
        String pin = web.getPin(WFL_MAC);

        // the second sending goes to another stand-in, to be seen apart from the first
        WebStandIn second = new WebStandIn();
        second.start(0);
        // The app is pointed at the second server only for the resend, and pointed back before the
        // code is entered so that registering talks to web again.
        Config.setWebBase(app, second.getBase());
        code.findViewById(R.id.resend_btn).performClick();
        // The resend is confirmed in a dialog first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The resend must carry the same pin as the first sending.
        waitFor(() -> pin.equals(second.getPin(WFL_MAC)));
        second.stop();
        Config.setWebBase(app, web.getBase());

        // the account has no settings on the server yet: the pull fails and the house is pushed
        Home.addZone("Hall");
        // The original pin still registers after a resend.
        enterCode(code, pin);
        waitFor(code::isFinishing);
        assertTrue(Home.getLoggedIn());
        waitFor(() -> web.getSettings(EMAIL) != null);
        // The pushed settings hold Hall, the zone added just before registering.
        assertTrue(web.getSettings(EMAIL).contains("Hall"));
        assertEquals(List.of(EMAIL), accountEmails());
    }

    // ---- RegisterLwlActivity

    @Test
    public void theLinkReplyWithTheHubMacCompletesLinkingAndRegisters() throws Exception {
        startApp();
        registered(LWL_MAC);
        // a hub not yet linked to this phone refuses the poll
        hub.setError("F*p", "ERR,2,\"Not yet registered\"");
        // Building the screen starts the poll; the hub answers it with the error set above.
        ActivityController<RegisterLwlActivity> lwl = Robolectric.buildActivity(RegisterLwlActivity.class).setup();
        // The poll shows up among the hub's received strings as 2,!F*p.
        waitFor(() -> hub.received().contains("2,!F*p"));
        waitFor(() -> status(lwl, R.string.waiting));

        // the user presses the hub's link button; the hub tells the rest of its MAC
        hub.pressLinkButton("21:02:04");
        waitFor(() -> status(lwl, R.string.success));
        // The stored MAC is replaced by the one the hub reports; here only the last byte changes,
        // from 03 to 04.
        assertEquals("74:0A:BC:21:02:04", Home.getMac());
        assertEquals("74:0A:BC:21:02:04", app.getHub().getMacAddress());

        // Hall is added after linking, so the settings pushed on finishing must carry it.
        Home.addZone("Hall");
        // After success the positive button finishes registration.
        lwl.get().findViewById(R.id.action_button_positive).performClick();
        waitFor(lwl.get()::isFinishing);
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(Home.getLoggedIn() && Home.getRegistered());
        // a new account: its house is saved on the server, as CodeActivity does
        waitFor(() -> web.getSettings(EMAIL) != null);
        assertTrue(web.getSettings(EMAIL).contains("Hall"));
    }

    @Test
    public void aLinkTimeOutOffersRetry() throws Exception {
        startApp();
        registered(LWL_MAC);
        hub.setError("F*p", "ERR,2,\"Not yet registered\"");
        ActivityController<RegisterLwlActivity> lwl = Robolectric.buildActivity(RegisterLwlActivity.class).setup();
        waitFor(() -> status(lwl, R.string.waiting));
        // Fifteen seconds of main-looper time without a good reply must end the wait with the
        // timeout status.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(status(lwl, R.string.timeout));
        View retry = lwl.get().findViewById(R.id.action_button_negative);
        // Retry sits in the negative button's place.
        assertEquals(View.VISIBLE, retry.getVisibility());

        // meanwhile the hub was linked: it answers the poll, and the phone counts as paired
        hub.setError("F*p", null);
        retry.performClick();
        // Counting exact matches proves that retry sent a second poll.
        waitFor(() -> hub.received().stream().filter("2,!F*p"::equals).count() == 2);
        waitFor(() -> status(lwl, R.string.success));
        // Success brings back the positive button used to finish.
        assertEquals(View.VISIBLE, lwl.get().findViewById(R.id.action_button_positive).getVisibility());
    }

    // ---- HomesActivity

    @Test
    public void anAddedAccountIsListedAfterARestartAndDeletingTheCurrentOneSwitches() throws Exception {
        ActivityController<HomesActivity> homes = twoAccounts();
        assertEquals(List.of(EMAIL, OTHER_EMAIL), listedEmails(homes.get()));
        // The add form stays hidden until edit mode is turned on from the menu.
        assertEquals(View.GONE, homes.get().findViewById(R.id.add_account_view).getVisibility());

        // a wrong password is refused by the web and adds nothing
        shadowOf(homes.get()).clickMenuItem(R.id.action_edit);
        addAccount(homes.get(), "third@home.test", "0000");
        // messages queue behind the ones before, each shown for a few seconds
        waitFor(() -> Home.shownMessage(R.string.login_error6));
        // Thirty seconds let the messages queued before it show in turn, so the login error toast
        // is finally shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ShadowToast.showedToast(homes.get().getString(R.string.login_error6)));
        // The failed add leaves both accounts and the cottage's house as they were.
        assertEquals(2, Home.getAccounts().size());
        assertTrue(Home.getRegistered());
        assertEquals(OTHER_EMAIL, Home.getEmail());

        homes.pause().stop().destroy();
        // After newProcess the main screen is built first, as a launch would, and only then is the
        // homes screen opened again.
        TestApp.newProcess();
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        HomesActivity restarted = Robolectric.buildActivity(HomesActivity.class).setup().get();
        assertEquals(List.of(EMAIL, OTHER_EMAIL), listedEmails(restarted));

        // the cottage's house is the current one; deleting it loads the owner's
        shadowOf(restarted).clickMenuItem(R.id.action_edit);
        // The delete is confirmed in a dialog.
        row(restarted, OTHER_EMAIL).findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirmation, the delete and the switch to the
        // remaining account.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(EMAIL), listedEmails(restarted));
        assertEquals(List.of(EMAIL), accountEmails());
        assertEquals(EMAIL, Home.getEmail());
        // The remaining account's house is loaded in place of the deleted one.
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());
    }

    @Test
    public void switchingSavesTheCurrentHouseUnderItsAccountAndLoadsTheOther() throws Exception {
        ActivityController<HomesActivity> homes = twoAccounts();
        // the house of the account added last is the current one
        assertEquals(OTHER_EMAIL, Home.getEmail());
        // The switch pushes the cottage's house to the web before loading the owner's.
        switchSaving(homes.get(), EMAIL);

        assertEquals(EMAIL, Home.getEmail());
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());
        assertTrue(Home.getLoggedIn());
        assertTrue(ShadowToast.showedToast(homes.get().getString(R.string.message1)));
        // The push before switching leaves the cottage's settings on the web holding settingsv2.
        assertTrue(web.getSettings(OTHER_EMAIL).contains("settingsv2"));
        // The owner's settings on the web don't gain the cottage's Garage zone, so the push went
        // under the cottage's account only.
        assertFalse(web.getSettings(EMAIL).contains("Garage"));
    }

    @Test
    public void aSaveTheServerRefusesIsNotReportedAsSaved() throws Exception {
        ActivityController<HomesActivity> homes = twoAccounts();
        // the cottage's password was changed on the web since it was added here
        web.addAccount(OTHER_EMAIL, "changed", null);
        switchSaving(homes.get(), EMAIL);

        // The switch still completes when the push is refused.
        assertEquals(EMAIL, Home.getEmail());
        assertFalse(web.getSettings(OTHER_EMAIL).contains("settingsv2"));
        // The saved message is only shown when the server accepts the push.
        assertFalse(ShadowToast.showedToast(homes.get().getString(R.string.message1)));
    }

    // ---- helpers

    /** Starts the app as the launcher does; nobody is logged in, so it asks for the login screen. */
    private Intent startApp() {
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        return nextStarted();
    }

    private LoginActivity login(Intent start) {
        // Fails at once if the app opened anything other than the login screen.
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, start).setup().get();
    }

    private RegisterActivity register(Intent start) {
        // The register screen is reached through the login screen's button, as a user reaches it.
        login(start).findViewById(R.id.register_btn).performClick();
        return Robolectric.buildActivity(RegisterActivity.class, nextStarted()).setup().get();
    }

    private static void enter(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Fills the fields given; the MAC digits after the fixed first three bytes are typed. */
    private static void fill(RegisterActivity register, String name, String email, String password, String macDigits) {
        // A null name skips all three text fields, so a caller can retype only the MAC.
        if (name != null) {
            ((EditText) register.findViewById(R.id.name_txt)).setText(name);
            ((EditText) register.findViewById(R.id.email_txt)).setText(email);
            ((EditText) register.findViewById(R.id.pwd_txt)).setText(password);
        }
        EditText mac = (EditText) register.findViewById(R.id.hubMac);
        // The cursor goes to the end, after the prefix the field already holds, and each digit is
        // inserted there one at a time, so the field handles it as it would a typed character.
        mac.setSelection(mac.length());
        for (char digit : macDigits.toCharArray()) {
            mac.getText().insert(mac.getSelectionStart(), String.valueOf(digit));
        }
    }

    private static String error(RegisterActivity register, int id) {
        CharSequence error = ((EditText) register.findViewById(id)).getError();
        // Null when the field has no error set.
        return error == null ? null : error.toString();
    }

    /** What RegisterActivity stores before a hub's registration screen opens. */
    private void registered(String mac) {
        Home.setName("Owner", false);
        Home.setEmail(EMAIL, false);
        Home.setPassword(PASSWORD, false);
        Home.setMac(mac, true);
        // getHubFromMac chooses the hub type from the MAC, so WFL_MAC and LWL_MAC lead to
        // different registration screens.
        app.setHub(null, HubDevice.getHubFromMac(mac));
    }

    private static void enterCode(CodeActivity code, String text) {
        ((EditText) code.findViewById(R.id.code_txt)).setText(text);
        code.findViewById(R.id.action_button_positive).performClick();
    }

    private static String dialogMessage() {
        // Reads the message of the dialog shown most recently.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean status(ActivityController<RegisterLwlActivity> lwl, int text) {
        // True when the status text equals the string resource given.
        return ((TextView) lwl.get().findViewById(R.id.status)).getText().toString().equals(lwl.get().getString(text));
    }

    /**
     * Logs in to the owner's account, then adds the cottage's on the homes screen; both are on the
     * web stand-in.
     */
    private ActivityController<HomesActivity> twoAccounts() throws Exception {
        web.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge", "Kitchen"));
        web.addAccount(OTHER_EMAIL, OTHER_PASSWORD, WebStandIn.samplePlist(OTHER_EMAIL, OTHER_PASSWORD, "Garage"));
        // The owner logs in first, so the owner's account is the first one listed.
        enter(login(startApp()), EMAIL, PASSWORD);
        waitFor(Home::getLoggedIn);

        ActivityController<HomesActivity> homes = Robolectric.buildActivity(HomesActivity.class).setup();
        // Right after login, only the logged-in account is listed.
        assertEquals(List.of(EMAIL), listedEmails(homes.get()));
        // Edit mode shows the add form that addAccount fills in.
        shadowOf(homes.get()).clickMenuItem(R.id.action_edit);
        assertEquals(View.VISIBLE, homes.get().findViewById(R.id.add_account_view).getVisibility());
        addAccount(homes.get(), OTHER_EMAIL, OTHER_PASSWORD);
        // Waits for the web to accept the cottage's account and for its row to appear.
        waitFor(() -> listedEmails(homes.get()).size() == 2);
        return homes;
    }

    private static void addAccount(HomesActivity homes, String email, String password) {
        // The email goes into the form's name_txt field.
        View form = homes.findViewById(R.id.add_account_view);
        ((EditText) form.findViewById(R.id.name_txt)).setText(email);
        ((EditText) form.findViewById(R.id.pwd_txt)).setText(password);
        form.findViewById(R.id.new_btn).performClick();
    }

    private static List<String> listedEmails(HomesActivity homes) {
        List<String> emails = new ArrayList<>();
        // Each row of homes_lyt shows its account's email in email_txt, in the order the accounts
        // are listed.
        ViewGroup list = (ViewGroup) homes.findViewById(R.id.homes_lyt);
        for (int i = 0; i < list.getChildCount(); i++) {
            emails.add(((TextView) list.getChildAt(i).findViewById(R.id.email_txt)).getText().toString());
        }
        return emails;
    }

    /** Switches to the account's house, saving the current one to the server first. */
    private static void switchSaving(HomesActivity homes, String email) throws InterruptedException {
        row(homes, email).findViewById(R.id.switch_btn).performClick();
        // Idling lets the confirmation dialog fragment show before it is looked up by its tag.
        shadowOf(getMainLooper()).idle();
        Dialog ask = ((DialogFragment) homes.getSupportFragmentManager().findFragmentByTag("ServerPushConfirmation")).getDialog();
        // button1 is the dialog's positive button, the one that pushes the current house before
        // switching.
        ask.findViewById(android.R.id.button1).performClick();
        waitFor(homes::isFinishing);
    }

    private static View row(HomesActivity homes, String email) {
        ViewGroup list = (ViewGroup) homes.findViewById(R.id.homes_lyt);
        // Rows are found by the index of their email, so the email must be listed exactly once.
        return list.getChildAt(listedEmails(homes).indexOf(email));
    }

    private Intent nextStarted() {
        // Takes the next started intent off the queue; the result is null when nothing was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static List<String> zoneNames() {
        List<String> names = new ArrayList<>();
        for (Zone zone : Home.getZones()) {
            names.add(zone.getName());
        }
        return names;
    }

    private static List<String> accountEmails() {
        List<String> emails = new ArrayList<>();
        for (Account account : Home.getAccounts()) {
            emails.add(account.getEmail());
        }
        return emails;
    }

    @Test
    public void aRefusedSwitchKeepsTheCurrentAccountAndARotatedOneEndsOnce() throws Exception {
        ActivityController<HomesActivity> homes = twoAccounts();
        // the owner's password was changed on the web since it was added here
        web.addAccount(EMAIL, "changed", null);
        // The switch goes ahead without pushing the current house.
        switchWithoutSaving(homes.get(), EMAIL);
        waitFor(() -> Home.shownMessage(R.string.login_error6));
        // A refused switch leaves the homes screen open, with the cottage still logged in and
        // current.
        assertFalse(homes.get().isFinishing());
        assertTrue(Home.getLoggedIn() && Home.getRegistered());
        assertEquals(OTHER_EMAIL, Home.getEmail());

        // back to the right password: the screen rotates while the switch runs
        web.addAccount(EMAIL, PASSWORD, null);
        List<Runnable> running = new ArrayList<>();
        // Overriding the AsyncTask executor holds each task in the list instead of running it, so
        // the switch is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        switchWithoutSaving(homes.get(), EMAIL);
        homes.recreate();
        // The held tasks run only after recreation, so the switch must finish against the new
        // activity.
        running.forEach(Runnable::run);
        waitFor(homes.get()::isFinishing);
        // Exactly one task was queued, so the recreated screen didn't start the switch a second
        // time.
        assertEquals(1, running.size());
        assertEquals(EMAIL, Home.getEmail());
        // The owner's house is the one loaded at the end.
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());
    }

    private static void switchWithoutSaving(HomesActivity homes, String email) {
        row(homes, email).findViewById(R.id.switch_btn).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog ask = ((DialogFragment) homes.getSupportFragmentManager().findFragmentByTag("ServerPushConfirmation")).getDialog();
        // button3 is the neutral button, which switches without pushing the current house first.
        ask.findViewById(android.R.id.button3).performClick();
        // Idling lets the switch start on the main looper before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }
}
