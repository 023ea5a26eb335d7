// Stand-in for the host ERP's action-button API: the host holds the real one, and this
// copy only lets the action buttons build and run here. It is not deployed.
package br.com.sankhya.extensions.actionbutton;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Registro {

	private final String tabela;
	private final List<Registro> linhasSalvas;
	private final Map<String, Object> campos = new LinkedHashMap<>();

	Registro(String tabela, List<Registro> linhasSalvas) {
		this.tabela = tabela;
		this.linhasSalvas = linhasSalvas;
	}

	public void setCampo(String campo, Object valor) {
		campos.put(campo, valor);
	}

	public void save() throws Exception {
		linhasSalvas.add(this);
	}

	public String getTabela() {
		return tabela;
	}

	public Map<String, Object> getCampos() {
		return campos;
	}
}
