/*
 * Checks that the key translation wizard's start-up cryptographic self-test, a static call that
 * needs no window, reports success.
 */
package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeyTranslationWizardTest
{
	@Test
	void startUpCryptoSelfTestPasses()
	{
		assertTrue(KeyTranslationWizard.testCrypto());
	}
}
