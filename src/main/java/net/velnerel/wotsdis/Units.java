/*
 * Lists the two unit systems, metric and imperial, as an enum.
 */
package net.velnerel.wotsdis;

enum Units	{
	MetricUnits,
	ImperialUnits}
