package com.valrelio.sync.synchronize.steps;

/**
 * Integer ids for the ten sync steps, numbered 1 to 10; interface fields are implicitly public
 * static final.
 */
public interface StepIds {

	int VERIFY = 1;

	int MEMBERSHIP = 2;

	int ROUNDS = 3;

	int FAVORITES = 4;

	int PREFERENCES = 5;
	
	int DYNAMIC_DATA = 6;
	
	int LOGS = 7;

	int USER_COURSES = 8;

	int PHOTOS = 9;
	
	int SINGLE_COURSE = 10;
}
