/*
 * Plain holder of three strings with no behavior of its own.
 */
package app.model;

public class ConnectionInfo
{
	public String label;
	public String value;
	public String extra;
}
