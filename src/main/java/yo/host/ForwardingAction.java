package yo.host;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Hands the wrapped action over to the host when invoked
public final class ForwardingAction implements Function0<Unit> {
    
    public final Host host;
    
	public final Function0 action;

    public ForwardingAction(Host host, Function0 action) {
        super();
        this.host = host;
        this.action = action;
    }

    @Override
    public final Unit invoke() {
        this.host.runAction(this.action);
        return Unit.INSTANCE;
    }

}
