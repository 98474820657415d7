/*
 * Integer codes for button setup results. The values are not contiguous: 0 to 6, then 20 and 999,
 * so callers must compare against the named constants.
 */
package com.evlaria.link.enums;

public class ResultCode {
    public static final int MFLButtonSetupResultOK = 0; 
    public static final int nMFLButtonSetupResultNoFlashFound = 1; 
    public static final int MFLButtonSetupResultOTAToButtonFWFailed = 2; 
    public static final int MFLButtonSetupResultActivationFailed = 3; 
    public static final int MFLButtonSetupResultSwitchModeFailed = 4; 
    public static final int MFLButtonSetupResultNetworkError = 5; 
    public static final int MFLButtonSetupResultPairButtonFailed = 6; 
    public static final int MFLButtonSetupResultUserCancelled = 20; 
    public static final int MFLButtonSetupResultUnknown = 999; 
}
