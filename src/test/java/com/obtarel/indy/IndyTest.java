/*
 * Drives the Indy activity through Robolectric's lifecycle and checks what each step must leave
 * behind. After create, start and resume, the crash reporter, the configuration read through e and
 * the core system must hold the build's constants, with the resume and foreground flags set.
 * Pausing must clear both flags. A new intent must replace the activity's intent whether or not it
 * carries message extras. A second test checks that the proxy passes a user name on to the
 * reporter.
 */
package com.obtarel.indy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.adjust.sdk.e;
import com.crittercism.app.Crittercism;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IndyTest {

	@Test
	public void startsTheGameThroughItsLifecycle() {
		ActivityController<Indy> controller = Robolectric.buildActivity(Indy.class).create().start().resume();
		Indy indy = controller.get();

		// These values come from the build, so the checks fail if the start-up order skips any
		// setup call.
		assertEquals("indy-crash-reports", Crittercism.getAppId());
		assertEquals("1.2.0-custom", Crittercism.getConfig().customVersionName);
		assertEquals("indyadjusttoken", e.getConfig().appToken);
		assertTrue(e.isResumed());
		assertTrue(jp.obtarel.sakasho.a.GameLifecycle.isForeground());
		assertEquals(indy, SakashoSystem.getActivity());
		assertEquals("indy", SakashoSystem.getParameterPrefix());

		assertEquals("12", Indy.getBuildVersion());
		assertEquals("1.2.0", Indy.getReleaseVersion());
		assertEquals("1", Indy.getSakashoServerMode());
		assertEquals("indy", Indy.getSakashoGameId());
		assertEquals("indy-common-key", Indy.getSakashoCommonKey());
		assertFalse(Indy.isMobageEmojiEnabled());
		assertNotNull(Indy.getSignature());

		// Pausing must clear both flags together.
		controller.pause();
		assertFalse(e.isResumed());
		assertFalse(jp.obtarel.sakasho.a.GameLifecycle.isForeground());

		Intent push = new Intent().putExtra("message", "hello").putExtra("extras", "{\"k\":1}");
		controller.newIntent(push);
		assertEquals(push, indy.getIntent());
		// An intent with only an action and no extras must still be taken, so the intent handling
		// cannot rely on the message extras being present.
		Intent empty = new Intent("no.extras");
		controller.newIntent(empty);
		assertEquals(empty, indy.getIntent());

		// The activity is torn down so no state outlives the test.
		controller.stop().destroy();
	}

	@Test
	public void crashReportUserNameReachesTheReporter() {
		// Needs no activity, because the proxy call reaches the reporter directly.
		CrittercismProxy.SetUsername("player-42");
		assertEquals("player-42", Crittercism.getUsername());
	}
}
