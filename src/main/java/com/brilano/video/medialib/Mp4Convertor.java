/*
 * Runs a native conversion from src to dest; the two-argument form uses option 0 and time limit
 * -1.
 */
package com.brilano.video.medialib;

public class Mp4Convertor {

	static {
		System.loadLibrary("zenffmpeg");
		System.loadLibrary("mediaapi");
	}


	public int convert(String src,String dest){
		return convert(src,dest,0,-1);
	}

	public native int convert(String src,String dest,int option,double timeLimit);
}
