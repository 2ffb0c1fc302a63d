// Stand-in for the uni-app runtime: the options of uni.showToast.
package uts.sdk.modules.DCloudUniPrompt

class ShowToastOptions(var title: String, var icon: String? = null)
