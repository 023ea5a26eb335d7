// Stand-in for the host ERP's action-button API: the host holds the real one, and this
// copy only lets the action buttons build and run here. It is not deployed.
package br.com.sankhya.extensions.actionbutton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextoAcao {

	private final Map<String, Object> parametros = new HashMap<>();
	private final List<Registro> linhasSalvas = new ArrayList<>();
	private String mensagemRetorno;

	public void setParam(String nome, Object valor) {
		parametros.put(nome, valor);
	}

	public Object getParam(String nome) {
		return parametros.get(nome);
	}

	public Registro novaLinha(String tabela) {
		return new Registro(tabela, linhasSalvas);
	}

	public List<Registro> getLinhasSalvas() {
		return linhasSalvas;
	}

	public void setMensagemRetorno(String mensagem) {
		mensagemRetorno = mensagem;
	}

	public String getMensagemRetorno() {
		return mensagemRetorno;
	}
}
