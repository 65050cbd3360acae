/*
 * During class initialization, builds one text Input for a Chinese scheduling sentence, with a
 * context timestamped now in Asia/Taipei and logging off.
 */
package com.teltario.ctc.speakeasy.client;

import com.teltario.ctc.speakeasy.DialogContext;
import com.teltario.ctc.speakeasy.Input;
import com.teltario.ctc.speakeasy.SpeakeasyOption;
import com.teltario.ctc.speakeasy.TokenMap;

import java.util.EnumSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StressTest {

	/**
	 * Static initializers run in source order, so this zone is set before the static block calls
	 * getInput.
	 */
	private static DateTimeZone dateTimeZone = DateTimeZone.forID("Asia/Taipei");
	private static Input input;
	private static Input getInput(String text) {
		return Input.fromText(text, new TokenMap(), new DialogContext(
				DateTime.now(dateTimeZone),//userRequestTimestamp,
				null,// location,
				null,// representativeLocation,
				null,// ttsServer,
				dateTimeZone,
				null
				),
				EnumSet.of(SpeakeasyOption.NO_LOGGING));		
	}
	static {
		input = getInput("下午三點要跟陳大明開檢討會議時間兩小時");
	}	
}
