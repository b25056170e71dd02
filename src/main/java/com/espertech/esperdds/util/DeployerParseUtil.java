/*
 * Empty utility class that declares no members.
 */
package com.espertech.esperdds.util;

public class DeployerParseUtil {
}
