/*
 * Empty package-private marker type with no members or behavior.
 */
package com.welvilio.agent;

final class AgentImplTag {
}
