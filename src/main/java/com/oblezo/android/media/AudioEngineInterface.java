package com.oblezo.android.media;

import android.content.Context;

/**
 * This interface represents the GIPS Audio engine functions
 * 
 */
public interface AudioEngineInterface {
  /**
   * Init the GIPS module
   * @param context: current activity
   * @param filename: license file name in assets directory
   * @return the result of the init
   */
  int init(Context context, String filename, boolean useISAC);
}
