// Stand-in for the host ERP pressing an action button: it hands in the parameters, runs the
// action and prints the rows that it saved and its return message. It is not deployed.
package br.com.sankhya.extensions.actionbutton;

import java.sql.Timestamp;

public class ExecutarAcao {

	// Arguments: the action's class name and, optionally, DTDESCARTEINI and DTDESCARTEFIN as yyyy-MM-dd.
	public static void main(String[] args) throws Exception {
		ContextoAcao contexto = new ContextoAcao();
		if (args.length >= 3) {
			contexto.setParam("DTDESCARTEINI", Timestamp.valueOf(args[1] + " 00:00:00"));
			contexto.setParam("DTDESCARTEFIN", Timestamp.valueOf(args[2] + " 00:00:00"));
		}
		AcaoRotinaJava acao = (AcaoRotinaJava) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		acao.doAction(contexto);
		for (Registro linha : contexto.getLinhasSalvas()) {
			System.out.println(linha.getTabela() + " " + linha.getCampos());
		}
		if (contexto.getMensagemRetorno() != null) {
			System.out.println(contexto.getMensagemRetorno());
		}
	}
}
