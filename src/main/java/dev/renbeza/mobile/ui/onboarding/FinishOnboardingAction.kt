/*
 * Wraps finishOnboarding as a function value for callers that expect () -> Unit.
 */
package dev.renbeza.mobile.ui.onboarding

import dev.renbeza.mobile.AppModel

/** Action that finishes onboarding on the given model. */
internal class FinishOnboardingAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.finishOnboarding()
    }
}
