/*
 * Stand-in for the photo picker library's Application (com.lling.photopicker), which no registry
 * serves: the app's Application base; the picker itself needs nothing set up.
 */
package com.lling.photopicker;

public class Application extends android.app.Application {
}
