/*
 * Finds, by OCR over numbered frame images, where a recording leaves a blank start page. One
 * Tesseract engine is created when the class loads and is shared by every call. getVideoOffSetTime
 * clips each frame to the rectangle in the testing data, reads its text and runs a two-flag scan
 * that stops at the first frame showing other text after a blank one.
 */
package com.dorrerio.util;

import com.dorrerio.dto.RDTDeviceTestingDataDto;

import java.io.File;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.lept;
import org.bytedeco.javacpp.tesseract;

public class RDTClipOffsetTimeDetails 
{
  RDTDebugLog rdtDebugLog = null;
  String className = "RDTClipOffsetTimeDetails";
  
  static tesseract.TessBaseAPI api;
  
    static
    {
      api = new tesseract.TessBaseAPI();
        // Initialize tesseract-ocr with English, using the RDT directory as tessdata path
        if (api.Init(System.getenv("NS_WDIR") +"/RDT/", "eng") != 0) 
        {
            // A null engine makes the first SetImage throw, which the catch in getVideoOffSetTime
            // turns into -1.
            api = null;
        }
    }
 
  public RDTClipOffsetTimeDetails()
  {
    
  }
 
  // Returns the frame before the first non-blank frame that follows the about:blank frames, or -1
   public static int getVideoOffSetTime(String imagePath, String MappingUrlsDir, String scriptUrl, RDTDeviceTestingDataDto rdtData) 
  {
     int offSetTime = -1; //Default Return Value
     int blankFound = 0;
     int aboutStart = 0;
     String checkBlank;
     
     File inFolder = new File(imagePath); 
     
     try 
     {
     
       int i = 1;
       int totalJpgFile =  inFolder.listFiles().length; // if Folder Contain Jpg fifle and text file then this is not giving File count  
       
       // Frames are read as imagePath + i + ".jpg" from 1 upward, so imagePath is joined directly
       // to the number and needs its own trailing separator.
       while (i <= totalJpgFile) 
       {
           lept.PIX image = lept.pixRead(imagePath + i + ".jpg");  
         
           lept.PIX clip_image = null;
           BytePointer outText;
           
           // An empty coordinate string ends the scan with -1. Otherwise it must hold four
           // comma-separated integers for x, y, width and height, and a short or non-numeric list
           // throws and also yields -1.
           if (rdtData.getCoordinates().equals(""))
           {     
            return -1;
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
          checkBlank =  outText.getString();
          outText.deallocate();
          lept.pixDestroy(clip_image);
          lept.pixDestroy(image);
      
          
          // Any OCR text containing "about" or "blank" anywhere counts as a blank frame.
          if(checkBlank.contains("about:blank") || checkBlank.contains("about blank") || checkBlank.contains("blank") || checkBlank.contains("about") )   
          {
            if (blankFound == 0)//Blank Not Found 
            {
              blankFound = 1;
              aboutStart = 1;
            }
          }
          else
          {
            // Non-blank frames before the first blank one are skipped. Example: frame 1 page,
            // frames 2 and 3 blank, frame 4 page gives 3.
            if(aboutStart == 1 && blankFound == 1)
            {
              offSetTime = i - 1;      
              break;
            }
          }
        
          i++;
       }
     } 
     catch (Exception e) 
     { 
        e.printStackTrace();
        return -1;
     }
           
     return offSetTime;
  } 
  
  public static void main(String[] args) 
  {  
  }
       
        
 }
