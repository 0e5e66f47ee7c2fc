/*
 * Copies a recorded session video from an Android device to /tmp with adb, on its own thread. run
 * calls downloadVideoFile, which lists the /sdcard files whose names start with "test" and end
 * with the part of the video name after '#', then pulls the match only when exactly one is found.
 * adbCommand builds each argument array and adds "-s deviceId" when the four-argument constructor
 * supplied a device. The result is only logged, so callers learn nothing of success or failure.
 */
package com.dorrerio.localRDT;

import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calling start() runs run() on a new thread; calling run() directly downloads on the caller's
 * thread.
 */
public class VideoLoader extends Thread {

	private RDTDebugLog rdtDebugLog;
	public String videoFileName;
	private RDTDebugTrace  rDTDebugTrace;
	private static String className = "VideoLoader";
	/**
	 * Left null by the three-argument constructor, so adb is run without -s and acts on the single
	 * connected device.
	 */
	private String deviceId = null;
	
	public VideoLoader(String videoFileName, RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace) {
		this.rdtDebugLog = rdtDebugLog;
		this.rDTDebugTrace = rDTDebugTrace;
		this.videoFileName = videoFileName;
	}
	
	public VideoLoader(String videoFileName, RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace,String deviceId) {
		this.rdtDebugLog = rdtDebugLog;
		this.rDTDebugTrace = rDTDebugTrace;
		this.videoFileName = videoFileName;
		this.deviceId = deviceId;
	}

	private boolean downloadVideoFile(String videoFileName) {
		rdtDebugLog.debugLog(className, "downloadVideoFile", "", "", "Method Called with param videoFileName - "+videoFileName);
		try {
			// The name must contain '#': for "abc#1.mp4" the listing pattern is
			// /sdcard/test*'1.mp4'. Without '#' the index 1 is out of range, the catch below logs
			// it, and false is returned.
			String[] commandToRun = adbCommand("shell", "ls", "/sdcard/test*" + quoteForDeviceShell(videoFileName.split("#")[1]));
			rdtDebugLog.debugLog(className, "downloadVideoFile", "", "", "Going to execute command - "+String.join(" ", commandToRun));

			String output = getCommandOutput(commandToRun);


			if (output.contains("No such file or directory")) {
				return false;
			} else {
				rdtDebugLog.debugLog(className, "downloadVideoFile", "", "", "videoFileName in device :" +output);
				if (output.contains("/")) {
					String[] temp = output.split("/");
					// A single match "/sdcard/test1.mp4" splits into "", "sdcard" and "test1.mp4".
					// Several matches run together into more parts, and then nothing is pulled and
					// false is returned.
					if (temp.length==3) {
						// The local copy keeps the full given name, so "abc#1.mp4" is saved as
						// "/tmp/abc#1.mp4".
						commandToRun = adbCommand("pull", "/sdcard/" + temp[2], "/tmp/" + videoFileName);
						rdtDebugLog.debugLog(className, "downloadVideoFile", "", "", "abd pull command : "+String.join(" ", commandToRun));

						output = getCommandOutput(commandToRun);
						// True is returned whatever the pull command prints.
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			rdtDebugLog.stackTraceLog(className, "downloadVideoFile", "", "", "Exception Occured.", e);
		}
		return false;
	}
	
	/**
	 * Passing an array to exec keeps each argument whole. If ANDROID_HOME is unset, getenv returns
	 * null and the path starts with "null".
	 */
	private String[] adbCommand(String... args) {
		List<String> command = new ArrayList<>();
		command.add(System.getenv("ANDROID_HOME") + "/platform-tools/adb");
		if (deviceId != null) {
			command.add("-s");
			command.add(deviceId);
		}
		command.addAll(Arrays.asList(args));
		return command.toArray(new String[0]);
	}

	/**
	 * adb shell hands its arguments to the device shell, which parses them again; wrapping in
	 * single quotes and turning each ' into '\'' keeps the value literal, so a'b becomes 'a'\''b'.
	 */
	private static String quoteForDeviceShell(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private String getCommandOutput(String[] command) {
		rdtDebugLog.debugLog(className, "getCommandOutput", "", "", "Method Called with arguments - "+String.join(" ", command));
		String returnVal = "";
		String InStr = "";
		try {
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Lines are joined with no separator, which is why several ls matches run together in
			// one string.
			while ((InStr = in.readLine()) != null) {
				returnVal += "" + InStr;
			}
			in.close();
			rdtDebugLog.debugLog(className, "getCommandOutput", "", "", "Run Command output - "+returnVal);

		} catch (IOException e) {
			rdtDebugLog.stackTraceLog(className, "getCommandOutput", "", "", "Exception Occured.", e);
		} catch (InterruptedException e) {
			rdtDebugLog.stackTraceLog(className, "getCommandOutput", "", "", "Exception Occured.", e);
		}
		// On an IOException or interruption, whatever was read so far is returned, possibly "".
		return returnVal;
	}
	
	@Override
	public void run() {
		try {
			boolean isSucess = downloadVideoFile(videoFileName);
			if (isSucess)
				rdtDebugLog.debugLog(className, "run", "", "", "Downloading session video completed successfully.");
			else
				rdtDebugLog.debugLog(className, "run", "", "", "Downloading session video failed.");
		} catch (Exception e) {
			rdtDebugLog.stackTraceLog(className, "run", "", "", "Exception Occured.", e);
		}
	}
	
	/**
	 * Runtime.exec(String) splits the command on whitespace, so an argument that contains spaces
	 * is passed as several arguments.
	 */
	public String getCommandOutput(String command) {
		rdtDebugLog.debugLog(className, "getCommandOutput", "", "", "Method Called with arguments - "+command);
		String returnVal = "";
		String InStr = "";
		try {
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((InStr = in.readLine()) != null) {
				returnVal += "" + InStr;
			}
			in.close();
			rdtDebugLog.debugLog(className, "getCommandOutput", "", "", "Run Command output - "+returnVal);

		} catch (IOException e) {
			rdtDebugLog.stackTraceLog(className, "getCommandOutput", "", "", "Exception Occured.", e);
		} catch (InterruptedException e) {
			rdtDebugLog.stackTraceLog(className, "getCommandOutput", "", "", "Exception Occured.", e);
		}
		return returnVal;
	}

}
