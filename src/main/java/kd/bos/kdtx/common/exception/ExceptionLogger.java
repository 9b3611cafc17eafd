/*
 * Fills {} placeholders in order and writes the message at info or error level to the named
 * class's log.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.logging.LogFactory;

public class ExceptionLogger {

    public static void info(Class<?> clazz, String pattern, Object[] args) {
        LogFactory.getLog(clazz).info(format(pattern, args));
    }

    public static void error(Class<?> clazz, String pattern, Object[] args) {
        LogFactory.getLog(clazz).error(format(pattern, args));
    }

    // 按顺序把参数填入 {} 占位符
    private static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            // Arguments beyond the placeholders are dropped and extra placeholders stay literal:
            // ("a {} b {}", [1]) gives "a 1 b {}".
            if (at < 0) {
                break;
            }
            sb.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }
}
