// Stand-in for the platform's MQ acker: messages are acknowledged on delivery here, so it has no members.
package kd.bos.mq;

public interface MessageAcker {
}
