/*
 * The thread parks in wait while capturing is off. Another thread sets capturing and calls notify
 * on this object to wake it, which also restarts the elapsed clock. While capturing, it saves one
 * JPEG and then waits interval ms or until notified. The flags are volatile so changes made by
 * other threads are seen here. An interrupt ends the thread; other errors are logged and the loop
 * goes on.
 */
package com.dorrerio.rdt;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.util.RDTBrowserUtility;
import com.dorrerio.util.RDTDebugLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import pacJnvmApi.NSApi;

/**
 * Takes a screenshot of the page every interval while capturing is on, into the partition's
 * rbu_logs/snap_shots, named by the page's clip name format. The session wakes it with notify.
 */
public class RDTSnapShotThread extends Thread
{
  private NSApi nsApi;
  private RemoteWebDriver driver;
  private long interval;
  private volatile boolean capturing = false;
  private volatile boolean running = true;
  private RDTDebugLog rdtDebugLog;
  private RDTBrowserUtility rDTBrowserUtility;
  private String className = "RDTSnapShotThread";

  public RDTSnapShotThread(NSApi nsApi, RemoteWebDriver driver, long interval)
  {
    this.nsApi = nsApi;
    this.driver = driver;
    this.interval = interval;
    rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true, nsApi);
    rDTBrowserUtility = new RDTBrowserUtility(null, new RDTDeviceTestingDataDto(), nsApi, rdtDebugLog);
  }

  public void startCapturingScreenShot()
  {
    capturing = true;
  }

  public void stopCapturingScreenShot()
  {
    capturing = false;
  }

  public void stopThread()
  {
    running = false;
  }

  /**
   * run is synchronized because wait needs this object's monitor. wait releases the monitor, so
   * other threads can take it to notify.
   */
  @Override
  public synchronized void run()
  {
    int index = 0;
    long captureStart = 0;
    while (running)
    {
      try
      {
        if (!capturing)
        {
          // The index restarts at 0 for every capture run, so each run's file names count from 0.
          index = 0;
          wait();
          captureStart = System.currentTimeMillis();
          continue;
        }
        saveSnapShot(index++, System.currentTimeMillis() - captureStart);
        wait(interval);
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (Exception e)
      {
        rdtDebugLog.stackTraceLog(className, "run", "", "", e.getMessage(), e);
      }
    }
  }

  private void saveSnapShot(int index, long elapsed) throws Exception
  {
    BufferedImage png = ImageIO.read(new ByteArrayInputStream(driver.getScreenshotAs(OutputType.BYTES)));
    // The screenshot is copied onto an opaque RGB image before encoding, because ImageIO's JPEG
    // writer does not take an alpha channel.
    BufferedImage rgb = new BufferedImage(png.getWidth(), png.getHeight(), BufferedImage.TYPE_INT_RGB);
    rgb.getGraphics().drawImage(png, 0, 0, null);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(rgb, "jpeg", jpeg);
    String folder = rDTBrowserUtility.getSnapShotFolder(nsApi);
    new File(folder).mkdirs();
    // Fills the four slots with 0, the shot's index, the ms since capturing started, and the JPEG
    // size in bytes.
    String name = String.format(rDTBrowserUtility.getClipNameFormat(nsApi), 0, index, elapsed, jpeg.size());
    FileOutputStream fos = new FileOutputStream(folder + name);
    jpeg.writeTo(fos);
    fos.close();
  }
}
