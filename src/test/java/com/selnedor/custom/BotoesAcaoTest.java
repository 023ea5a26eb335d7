/*
 * Tests three action buttons against an in-memory H2 database in SQL Server mode, checking which
 * rows each one saves into the context and whether it returns a message. Each test runs an action
 * through executar, which points the actions at a database URL and sets a fixed discard period. It
 * then reads the saved rows, in save order, from the context.
 */
package com.selnedor.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.sankhya.extensions.actionbutton.AcaoRotinaJava;
import br.com.sankhya.extensions.actionbutton.ContextoAcao;
import br.com.sankhya.extensions.actionbutton.Registro;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BotoesAcaoTest {

	/**
	 * The backslash-escaped semicolon keeps both RUNSCRIPT commands inside H2's INIT setting
	 * rather than ending the URL option, so the schema script runs before the data script.
	 */
	private static final String DBFC = "jdbc:h2:mem:DBFC;MODE=MSSQLServer;"
			+ "INIT=RUNSCRIPT FROM 'stubs/dbfc.sql'\\;RUNSCRIPT FROM 'src/test/resources/dbfc-dados.sql'";

	private static ContextoAcao executar(AcaoRotinaJava acao, String url) throws Exception {
		// The URL goes through a JVM-wide system property, so each call overwrites the one before
		// it.
		System.setProperty("dbfc.url", url);
		ContextoAcao contexto = new ContextoAcao();
		// The period runs from 2026-12-01 to 2026-12-10; the pegas test expects rows dated on both
		// ends, so both bounds count as inside it.
		contexto.setParam("DTDESCARTEINI", Timestamp.valueOf("2026-12-01 00:00:00"));
		contexto.setParam("DTDESCARTEFIN", Timestamp.valueOf("2026-12-10 00:00:00"));
		acao.doAction(contexto);
		return contexto;
	}

	/**
	 * Returns the table name of every saved row in save order, so equality checks also check the
	 * order and the number of rows.
	 */
	private static List<String> tabelas(ContextoAcao contexto) {
		List<String> tabelas = new ArrayList<>();
		for (Registro linha : contexto.getLinhasSalvas()) {
			tabelas.add(linha.getTabela());
		}
		return tabelas;
	}

	@Test
	void laudoGravaUmaLinhaPorLoteNaoFechadoComOsValoresCalculados() throws Exception {
		ContextoAcao contexto = executar(new BuscaLaudoFrango(), DBFC);

		assertNull(contexto.getMensagemRetorno());
		assertEquals(Arrays.asList("AD_TSFLFVT"), tabelas(contexto));
		Map<String, Object> laudo = contexto.getLinhasSalvas().get(0).getCampos();
		assertEquals("101", laudo.get("NRO_LOTE"));
		assertEquals("0101 AVIARIO 02", laudo.get("UNIDADE"));
		// A 70-char array holds NUL characters, and replacing them gives a string of 70 'A's.
		assertEquals(new String(new char[70]).replace('\0', 'A'), laudo.get("OBS_1"));
		assertEquals(new String(new char[70]).replace('\0', 'B'), laudo.get("OBS_2"));
		assertEquals("CCCCCCCCCC", laudo.get("OBS_3"));
		assertTrue(((String) laudo.get("SUSPENSAO_MEDICAMENTO")).startsWith("2026-12-02"));
		assertEquals("1", laudo.get("COD_FORNECEDOR"));
		assertEquals("INCUBATORIO B", laudo.get("NOM_FORNECEDOR"));
		assertEquals("2.850", laudo.get("PESO_FINAL"));
	}

	@Test
	void pegasGravaSoOsDescartesDoPeriodoEmOrdemDeHoraDePega() throws Exception {
		ContextoAcao contexto = executar(new ConexaoSqlServer(), DBFC);

		assertNull(contexto.getMensagemRetorno());
		assertEquals(Arrays.asList("AD_TSFTFV", "AD_TSFTFV"), tabelas(contexto));
		Map<String, Object> primeira = contexto.getLinhasSalvas().get(0).getCampos();
		Map<String, Object> segunda = contexto.getLinhasSalvas().get(1).getCampos();
		assertTrue(((String) primeira.get("DTDESCARTE")).startsWith("2026-12-01"));
		assertTrue(((String) segunda.get("DTDESCARTE")).startsWith("2026-12-10"));
		assertEquals(41, primeira.get("IDADE"));
		assertEquals(2.85, primeira.get("PESO"));
		assertEquals(42.5, primeira.get("KM"));
		assertEquals(9800.0, primeira.get("QTDPEGA"));
	}

	@Test
	void acoesFrangoVivoPreencheAsDuasTabelasNumaExecucao() throws Exception {
		ContextoAcao contexto = executar(new AcoesFrangoVivo(), DBFC);

		assertNull(contexto.getMensagemRetorno());
		// One laudo row comes before the two pegas rows, all from a single doAction call.
		assertEquals(Arrays.asList("AD_TSFLFVT", "AD_TSFTFV", "AD_TSFTFV"), tabelas(contexto));
	}

	@Test
	void semAsTabelasNenhumaAcaoGravaETodasDevolvemErroDeConexao() throws Exception {
		for (AcaoRotinaJava acao : new AcaoRotinaJava[] { new BuscaLaudoFrango(), new ConexaoSqlServer(), new AcoesFrangoVivo() }) {
			// This URL has no INIT, so no tables exist and every action must fail to read.
			ContextoAcao contexto = executar(acao, "jdbc:h2:mem:DBFC;MODE=MSSQLServer");

			assertTrue(contexto.getLinhasSalvas().isEmpty());
			assertTrue(contexto.getMensagemRetorno().startsWith("Erro de conexão: "), contexto.getMensagemRetorno());
		}
	}
}
