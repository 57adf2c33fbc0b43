// Stands in for AppCenter Analytics, which can't be had here.
package com.microsoft.appcenter.analytics

import com.microsoft.appcenter.AppCenterService

class Analytics : AppCenterService()
