/*
 * Draws JPEG frames named 1.jpg, 2.jpg and so on, and checks the offset, the page start and end
 * frames and the speed index computed from them. Frame numbers in the assertions are the 1-based
 * numbers in the file names. The address area passes through the coordinates setting, and an empty
 * setting switches the offset off.
 */
package com.dorrerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrerio.dto.RDTAboutBlankStartEndDTO;
import com.dorrerio.dto.RDTDeviceTestingDataDto;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The steps that read the session video's frames: the about:blank frames found by OCR in the
 * address area, and the speed index of a page's frames.
 */
public class VideoFramesTest
{
  /** Frames 1.jpg, 2.jpg ... showing the given address text in the area "20, 10, 400, 50", and
   *  below it, on a localhost page, the page's orange banner. */
  static String writeFrames(String... addresses) throws Exception
  {
    File dir = Files.createTempDirectory("frames").toFile();
    for (int i = 0; i < addresses.length; i++)
    {
      // Each frame is 640x360 and white, with the address drawn in black 28-point text at x 30 on
      // baseline 45, inside the coordinates area.
      BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, 640, 360);
      g.setColor(Color.BLACK);
      g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
      g.drawString(addresses[i], 30, 45);
      // Only localhost frames get the orange block from y 80 to 280, so blank and "-" frames never
      // show page content.
      if (addresses[i].startsWith("localhost"))
      {
        g.setColor(Color.ORANGE);
        g.fillRect(0, 80, 640, 200);
      }
      // Element i of the array is written as file i + 1.
      ImageIO.write(image, "jpg", new File(dir, (i + 1) + ".jpg"));
    }
    return dir.getPath() + "/";
  }

  static RDTDeviceTestingDataDto coordinates()
  {
    RDTDeviceTestingDataDto dto = new RDTDeviceTestingDataDto();
    dto.setCoordinates("20, 10, 400, 50");
    return dto;
  }

  @Test
  public void offsetIsTheLastBlankFrameBeforeTheFirstPage() throws Exception
  {
    String frames = writeFrames("data:,", "about:blank", "about:blank", "localhost:8000/index.html", "about:blank");
    // Frames 2 and 3 are blank and frame 4 is the first page, so the offset is 3. The data: frame
    // and the later blank frame do not count.
    assertEquals(3, RDTClipOffsetTimeDetails.getVideoOffSetTime(frames, "", "", coordinates()));
    RDTDeviceTestingDataDto noArea = new RDTDeviceTestingDataDto();
    noArea.setCoordinates("");
    // An empty coordinates setting gives -1.
    assertEquals(-1, RDTClipOffsetTimeDetails.getVideoOffSetTime(frames, "", "", noArea));
  }

  @Test
  public void eachPageRunsFromBlankToBlank() throws Exception
  {
    // Blank at 2 and 3, index at 4 and 5, blank at 6, results at 7, blank at 8: the blank at 6
    // ends page one and starts page two.
    String frames = writeFrames("data:,", "about:blank", "about:blank", "localhost:8000/index.html", "localhost:8000/index.html",
        "about:blank", "localhost:8000/results.html", "about:blank");
    // The second argument is the RDT directory under NS_WDIR.
    ArrayList<RDTAboutBlankStartEndDTO> pages = new RDTClipStartTimeDetails().getStartTimeRDT(frames, System.getenv("NS_WDIR") + "/RDT/", "", coordinates());
    assertEquals(2, pages.size());
    assertEquals(3, pages.get(0).getStartTime());
    assertEquals(6, pages.get(0).getEndTime());
    assertEquals(6, pages.get(1).getStartTime());
    assertEquals(8, pages.get(1).getEndTime());
  }

  @Test
  public void speedIndexGrowsWithTheTimeToVisualCompleteness() throws Exception
  {
    // The fast set shows the page from frame 2 and the slow set only from frame 4, so the slow
    // page stays incomplete longer.
    String fast = writeFrames("-", "localhost:8000/index.html", "localhost:8000/index.html", "localhost:8000/index.html");
    String slow = writeFrames("-", "-", "-", "localhost:8000/index.html");
    int fastIndex = RDTBrowserUtility.createSpeedIndex(fast);
    int slowIndex = RDTBrowserUtility.createSpeedIndex(slow);
    assertTrue(fastIndex > 0);
    assertTrue(fastIndex + " < " + slowIndex, fastIndex < slowIndex);
    // A single frame that is already complete gives 0.
    assertEquals(0, RDTBrowserUtility.createSpeedIndex(writeFrames("localhost:8000/index.html")));
  }
}
