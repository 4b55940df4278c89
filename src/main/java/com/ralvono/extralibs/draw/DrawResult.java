package com.ralvono.extralibs.draw;

import java.io.Serializable;

/**
 * The saved drawing that GunDrawActivity hands back under "image": the JPEG's path and its name.
 */
public class DrawResult implements Serializable {

	public String path;

	public String name;
}
