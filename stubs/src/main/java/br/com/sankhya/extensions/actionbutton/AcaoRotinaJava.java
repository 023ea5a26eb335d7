// Stand-in for the host ERP's action-button API: the host holds the real one, and this
// copy only lets the action buttons build and run here. It is not deployed.
package br.com.sankhya.extensions.actionbutton;

public interface AcaoRotinaJava {

	void doAction(ContextoAcao contexto) throws Exception;
}
