// Stands in for AppCenter Crashes, which can't be had here.
package com.microsoft.appcenter.crashes

import com.microsoft.appcenter.AppCenterService

class Crashes : AppCenterService()
