/*
 * Stand-in for the host platform's tracing listener on Druid statements. The host's tracer can't
 * be had, so it listens and records nothing.
 */
package kd.bos.trace.instrument.druid;

import com.alibaba.druid.filter.stat.StatFilterContextListenerAdapter;

public class DruidStatFilterContextListener extends StatFilterContextListenerAdapter {
}
