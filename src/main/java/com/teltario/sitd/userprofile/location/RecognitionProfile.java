package com.teltario.sitd.userprofile.location;

public class RecognitionProfile {
	long time = 0;
	// unknown activity type
	int type = 4;
	int confidence = 0;
}
