// Stand-in for the auto image slider library: the page transformation the app names.
package com.smarteist.autoimageslider;

public enum SliderAnimations { SIMPLETRANSFORMATION }
