package cmg.services;

import java.io.Serializable;
import java.util.Vector;

class ClientVMInfo implements Serializable { /* This need not be a remote object as it is not a valid CMG object */

	private static final long serialVersionUID = 7872282638140729264L;
	VM vm;
	String ipAdress;
	Vector relObjects = new Vector();
	String componentName;
	
	ClientVMInfo(VM vm, String ipAdress, String componentName) {
		this.vm = vm;
		this.ipAdress = ipAdress;
		this.componentName = componentName;
	}
}
