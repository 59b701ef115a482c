package mellano.epi.management;

import mellano.epi.management.load.BalanceTarget;
import mellano.epi.management.load.BalanceableCls;

import java.util.HashMap;

/** Test service: a balanceable service whose one destination is a fixed loopback address. */
public class TestBalanceable extends BalanceableCls implements TestBalanceableMBean {

    static final String DESTINATION = "127.0.0.1:18700";

    public TestBalanceable(HashMap settings) throws ManagementException {
        super(settings);
    }

    public BalanceTarget getTarget() {
        return new BalanceTarget(DESTINATION, 1);
    }
}
