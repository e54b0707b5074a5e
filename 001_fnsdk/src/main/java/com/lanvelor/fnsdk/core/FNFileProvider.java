/*
 * Subclasses the support-library FileProvider unchanged; FNImagePicker requests URIs under the
 * package name plus ".fileprovider".
 */
package com.lanvelor.fnsdk.core;

import android.support.v4.content.FileProvider;

public class FNFileProvider extends FileProvider {
	
}
