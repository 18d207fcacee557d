package com.quatedor.devicealive.lib.widgets;

import com.quatedor.devicealive.lib.DAContent;

/**
 * The content object DAContent.create makes for "button" objects; DAContent builds its view.
 */
public class CMButton extends DAContent
{
	public CMButton() {
		super();
	}
}
