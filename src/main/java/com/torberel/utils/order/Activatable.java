/*
 * Lets an implementer be switched on or off and report its state.
 */
package com.torberel.utils.order;

interface Activatable
{
	void setActive(boolean enable);
	
	boolean isActive();

}
