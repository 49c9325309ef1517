// Stand-in for the auto image slider library: the indicator animation the app names.
package com.smarteist.autoimageslider;

public enum IndicatorAnimations { WORM }
