/*
 * Scans numbered frame images by OCR and records each stretch where the screen leaves a blank page
 * and later returns to it. Each call initializes its own Tesseract engine from the given path and
 * ends it in the finally block. Results are appended to a list owned by the instance, so repeated
 * calls on one object add to and return that same list.
 */
package com.dorrerio.util;

import com.dorrerio.dto.RDTAboutBlankStartEndDTO;
import com.dorrerio.dto.RDTDeviceTestingDataDto;

import java.io.File;
import java.util.ArrayList;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.lept;
import org.bytedeco.javacpp.tesseract;

public class RDTClipStartTimeDetails 
{
  private RDTDebugLog rdtDebugLog = null;
  private String className = "RDTClipStartTimeDetails";
  
  /**
   * Not cleared between calls. The same list is returned on every path, partly filled if an
   * exception stops the scan.
   */
  private ArrayList<RDTAboutBlankStartEndDTO> startEndList;
  
  public RDTClipStartTimeDetails()
  {
    startEndList = new ArrayList<RDTAboutBlankStartEndDTO>();
  }
  
  // Collects the frame ranges between leaving an about:blank page and the next return to it
  public ArrayList<RDTAboutBlankStartEndDTO> getStartTimeRDT(String imagePath , String pathToTesseract, String MappingUrlsDir, RDTDeviceTestingDataDto rdtData)
  {
     int blankFound = 0;
     int aboutStart = -1;
     int inBlank = 0;
    
    File inFolder = new File(imagePath);
    tesseract.TessBaseAPI api = new tesseract.TessBaseAPI();
    String checkBlank;
    int aboutEnd = -1;
   
    // A failed Init returns the list before the try, so End is not called for it.
    if (api.Init(pathToTesseract, "eng") != 0) 
     {
      return startEndList;
     }
 
     try 
     {
       int i = 1;
       int totalJpgFile =  inFolder.listFiles().length; // if Folder Contain Jpg fifle and text file then this is not giving File count  
       while (i <= totalJpgFile) 
       {
           // Open input image with leptonica library
         lept.PIX image = lept.pixRead(imagePath + i + ".jpg");  
         lept.PIX clip_image = null;
         BytePointer outText;
           
         // Null or empty coordinates stop the scan early. Otherwise four comma-separated integers
         // give the x, y, width and height of the clip.
         if (rdtData.getCoordinates() == null || rdtData.getCoordinates().equals(""))
         {     
            return startEndList;
         }
         else
         {
           String[] rdtDataCoordinate = rdtData.getCoordinates().split(",");  
           clip_image = lept.pixClipRectangle(image, lept.boxCreate(Integer.parseInt(rdtDataCoordinate[0].trim()), Integer.parseInt(rdtDataCoordinate[1].trim()), Integer.parseInt(rdtDataCoordinate[2].trim())
                                                      ,Integer.parseInt(rdtDataCoordinate[3].trim())) , lept.boxCreate(0, 0, 0, 0));
          }
          api.SetImage(clip_image);
          // Get OCR result
          outText = api.GetUTF8Text();
          checkBlank = outText.getString();
          outText.deallocate();
          lept.pixDestroy(clip_image);
          lept.pixDestroy(image);
              
          // blankFound marks that a blank frame was ever seen, and inBlank whether the current run
          // is blank. Example: frames 1-2 blank, 3-4 page, 5 blank, 6 page, 7 blank yield (2,5)
          // and (5,7).
          if(checkBlank.contains("about:blank") || checkBlank.contains("about blank") || checkBlank.contains("blank") || checkBlank.contains("about") )   
          {
           if (blankFound == 0)//Blank Not Found 
           {
            blankFound = 1;
            inBlank = 1;
           }
           else if (inBlank == 0 && blankFound == 1)
           {
             // The end is the first blank frame of the return, while the start is the last blank
             // frame before content.
             aboutEnd = i;
             inBlank = 1;
            if (aboutStart != -1 && aboutEnd != -1) 
            {
             RDTAboutBlankStartEndDTO startNEndTime = new RDTAboutBlankStartEndDTO();
             startNEndTime.setStartTime(aboutStart);
             startNEndTime.setEndTime(aboutEnd);
             startEndList.add(startNEndTime);
            }
           }
         }
         else
         {
           if(inBlank == 1 && blankFound == 1)
           {
             // Last blank frame before the page content appeared
             aboutStart = i - 1;
             inBlank = 0; 
           }
         }
        
         i++;
       }
     } 
     catch(Exception e)
     {
       if (rdtDebugLog != null)
         rdtDebugLog.stackTraceLog(className, "getStartTimeRDT", "", "", e.getMessage(), e);
       else
         e.printStackTrace();
     }
     finally
     {
       // Also after an early return or an exception
       api.End();
     }
     
     return startEndList;
  }
 
  public static void main(String[] args) 
  {  
  }
   
}
