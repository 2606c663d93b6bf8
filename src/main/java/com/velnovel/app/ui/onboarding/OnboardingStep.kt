package com.velnovel.app.ui.onboarding

/** Onboarding pages a help button can open (Route.Onboarding carries the ordinal). */
enum class OnboardingStep { ROUTING }
