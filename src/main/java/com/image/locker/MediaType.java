package com.image.locker;

public enum MediaType {
	VIDEO, PHOTO, AUDIO
}
