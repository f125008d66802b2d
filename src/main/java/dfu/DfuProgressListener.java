/*
 * Callbacks for each stage of a firmware update, from device opening to completion.
 */
package dfu;

public interface DfuProgressListener {
  public void onDeviceOpened();

  public void onPreparing();

  public void onTransferStarted();

  public void onProgress(byte progress);

  public void onTransferCompleted();

  public void onUpdateCompleted();
}
