// Stand-in for the platform's consumer switch: prop mq.consumer.region.<region>.enable (default true).
package kd.bos.mq.support;

public class ConfigForInitConsumer {

    public static boolean isConsumerRegionEnable(String region) {
        return Boolean.parseBoolean(System.getProperty("mq.consumer.region." + region + ".enable", "true"));
    }
}
