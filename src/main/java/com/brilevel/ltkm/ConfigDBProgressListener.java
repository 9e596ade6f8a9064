package com.brilevel.ltkm;

public interface ConfigDBProgressListener
{
  /**
   * update progress bar - after one buffer is unzipped.
   * @param val - the progress completed.
   */
  public void unZipProgressUpdate (int val);

  /**
   * update progress bar - after one buffer is uudecoded.
   * @param val - the progress completed.
   */
  public void uudecodeProgressUpdate (int val);

  /**
   * The wizard reads val as a phase index and shows (val+1)*12 percent.
   */
  public void updateExtractInfo (int val);

  /**
   * reset the progress bar.
   */
  public void newBar ();
}
