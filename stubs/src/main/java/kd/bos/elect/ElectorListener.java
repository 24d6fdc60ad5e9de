// Stand-in for the platform's election listener: told when this node gains or loses mastership.
package kd.bos.elect;

public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
