/* Empty stand-in: VoiceEngine loads this library by name; the speech stand-in needs nothing from it. */
