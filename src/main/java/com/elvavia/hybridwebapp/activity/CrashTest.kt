package com.elvavia.hybridwebapp.activity

/** Thrown on purpose by the settings screen's test-crash button. */
class CrashTest(message: String) : RuntimeException(message)
