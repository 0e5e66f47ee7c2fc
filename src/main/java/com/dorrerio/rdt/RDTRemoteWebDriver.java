/*
 * Subclass of RemoteWebDriver that adds no behaviour. Its constructor hands the remote server URL
 * and the desired capabilities straight to the Selenium base class.
 */
package com.dorrerio.rdt;

import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class RDTRemoteWebDriver extends RemoteWebDriver implements WebDriver
{
  public RDTRemoteWebDriver(URL remoteAddress,DesiredCapabilities capabilities) 
  {
      super(remoteAddress, capabilities);
  }
  
}
