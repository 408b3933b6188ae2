/*
 * Parses a Norma 43 AEB bank statement flat file into an InformeNorma43 report. The public
 * unmarshall overloads take a File, a path opened through ManejoFicheros, or the file content as a
 * String, and each one passes its reader to the private loop. The loop reads fixed-length records,
 * carries any text after the "==Trozo==" marker into the next read, and turns each line into a
 * typed Registro through procesarLinea. It then places the record in the report through
 * incorporarRegistroAInforme. Sequencing and the pending movement live in instance fields shared
 * by these methods. Cross-checks set Codes.WARN in error and log a message, while structural
 * faults throw UnmarshallException.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.InformeNorma43;
import com.qualadex.editran.AEB43.beans.RegCabeceraCuenta;
import com.qualadex.editran.AEB43.beans.RegCabeceraFichero;
import com.qualadex.editran.AEB43.beans.RegCompConcepto;
import com.qualadex.editran.AEB43.beans.RegCompEquivalencia;
import com.qualadex.editran.AEB43.beans.RegFinalCuenta;
import com.qualadex.editran.AEB43.beans.RegFinalFichero;
import com.qualadex.editran.AEB43.beans.RegPrincipalMovimiento;
import com.qualadex.editran.AEB43.beans.RegistrosCuenta;
import com.qualadex.editran.AEB43.beans.RegistrosMovimiento;
import com.qualadex.editran.AEB43.exception.ServiceException;
import com.qualadex.editran.FicherosPlanos.Lectura;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Parametros;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parse state lives in instance fields that each call overwrites, so an instance should run only
 * one parse at a time.
 */
public class Norma43AEBUnmarshaller {

	private static final Log LOGGER = LogFactory.getLog(Norma43AEBUnmarshaller.class);
	/**
	 * String.matches needs the whole line to match, so this accepts the empty string and lines
	 * made only of whitespace, which procesarLinea then skips.
	 */
	private static final String REGEX_CADENA_ESPACIOS = "[\\s]*";
	/**
	 * With "yy", DateTimeFormatter reads two-digit years against a base of 2000, so "991231"
	 * parses as 2099-12-31, not 1999.
	 */
	private static final DateTimeFormatter dtfRegistros = DateTimeFormatter.ofPattern("yyMMdd");

	// Clave de codigo DEBE-HABER/SALDO FINAL que indica importe deudor
	private static final String CLAVE_IMPORTE_DEUDOR = "1";

	// Variables para control de validaciones por tipo de registro
	private RegistroCabeceraFichero registroCabeceraFicheroActual;
	/**
	 * Replaced as soon as an "11" code is seen, before the line's fields are validated. Case "22"
	 * reads its modality from it, and the date and key checks compare against it.
	 */
	private RegistroCabeceraCuenta registroCabeceraCuentaActual;
	/**
	 * Worked out again for every "22" from the modality field of the current account header.
	 */
	private Modalidad modalidadExtractoCuentaActual;
	/**
	 * Passed to informarCampos so each record can check what came before it. It is updated only
	 * for accepted records and becomes null after a file header, because identificarTipoRegistro
	 * has no "00" case.
	 */
	private TipoRegistro tipoRegistroAnterior;
	/**
	 * Numbers consecutive "23" records. Any other code resets it to 0, so the first concept after
	 * a movement gets 1.
	 */
	private int contadorRegistrosComplementariosMovimiento = 0;
	/**
	 * Set only once an "11" has passed validation and reached incorporarRegistroAInforme. The
	 * currency check against the equivalence record reads it.
	 */
	private RegistroCabeceraCuenta registroCabeceraCuentaInformado;
	/**
	 * The movement stays pending until the next "22" or a "33", so the "23" and "24" records that
	 * follow it can be attached before it is stored.
	 */
	private RegistroMovimientoCuenta registroMovimientoInformado;
	/**
	 * Only one equivalence is kept per movement. A second "24" before the next "22" replaces the
	 * first.
	 */
	private RegistroComplemEquivImporte registroEquivalenciaInformado;
	/**
	 * Counts every accepted record except "00" and "88". The "88" record's declared total is
	 * compared with it.
	 */
	private int numeroRegistrosFichero = 0;

	// Variables para confección del informe
	private RegCabeceraFichero regCabeceraFichero;
	/**
	 * Bean of the latest accepted account header. It is stored in each RegistrosCuenta built at a
	 * "33".
	 */
	private RegCabeceraCuenta regCabeceraCuentaActual;
	/**
	 * Created at the first "22" that has no pending movement, and again after each "33".
	 */
	private List<RegistrosMovimiento> registrosMovimientosCuentaActual;
	/**
	 * Concept beans of the pending movement. This list object is handed to RegistrosMovimiento,
	 * and limpiarRegistrosInformadosDeMovimiento then sets the field to null instead of clearing
	 * the list, so the stored movement keeps its concepts.
	 */
	private List<RegCompConcepto> registrosComConceptoActual;
	/**
	 * Overall status. Cross-checks overwrite it with WARN, structural errors set ERROR_FICHERO,
	 * and callers read it through getError.
	 */
	private Codes error;
	private static String strIdTrozo = "==Trozo==";

	/**
	 * Starts at 1 and advances only for records that reach the report, so blank or skipped lines
	 * leave it unchanged. It only labels log and exception messages.
	 */
	private int contadorRegistros = 1; // Contador de registros a mostrar en el log de errores

	public Norma43AEBUnmarshaller() {
		error = Codes.OK;
	}

	/**
	 * Charset.forName throws if the name is unknown. Every exception reaches the caller, and
	 * try-with-resources closes the stream on both paths.
	 */
	public InformeNorma43 unmarshall(File pathFichero, TipoValidacion tipoValidacion, String charsetName)
			throws IOException, ServiceException, UnmarshallException {
		try (InputStreamReader fr = new InputStreamReader(new FileInputStream(pathFichero), Charset.forName(charsetName))) {
			return unmarshall(fr, tipoValidacion, charsetName);
		}
	}

	/**
	 * Catches every exception and returns null instead, recording the cause in error. An
	 * UnmarshallException maps to ERROR_NORMA_NO_TRATADA, and anything else, including number or
	 * date parse failures during validation, maps to ERROR_ABRIR_ENTRADA. With a null charset the
	 * platform default is used.
	 */
	public InformeNorma43 unmarshall(String pathFichero, TipoValidacion tipoValidacion,
			Parametros.Lenguaje lenguaje, String strCharset) throws IOException, ServiceException, UnmarshallException {
		InformeNorma43 in43 = null;
		try (InputStream input = ManejoFicheros.abrirPlanoLectura(pathFichero, lenguaje);
				InputStreamReader reader = (strCharset != null)
						? new InputStreamReader(input, Charset.forName(strCharset))
						: new InputStreamReader(input)) {
			in43 = unmarshall(reader, tipoValidacion, strCharset);
			setError(error);
		} catch (UnmarshallException ue) {
			setError(Codes.ERROR_NORMA_NO_TRATADA);
			LOGGER.error(Codes.ERROR_NORMA_NO_TRATADA.getMensaje(), ue);
		}

		catch (Exception e) {
			setError(Codes.ERROR_ABRIR_ENTRADA);
			LOGGER.error(e.getCause());
		}

		return in43;
	}

	/**
	 * The content is read from memory. The charset name is passed only to leerRegistro as its
	 * encoding argument. This overload differs from the path overload by taking no Lenguaje.
	 */
	public InformeNorma43 unmarshall(String contenidoFichero, TipoValidacion tipoValidacion, String strCharsetName)
			throws IOException, ServiceException, UnmarshallException {
		StringReader sr = new StringReader(contenidoFichero);

		return unmarshall(sr, tipoValidacion, strCharsetName);
	}

	private InformeNorma43 unmarshall(Reader reader, TipoValidacion tipoValidacion, String strCharset)
			throws IOException, ServiceException, UnmarshallException {
		// Clears the sequencing state and counters so that an instance can be reused for another
		// input.
		reiniciarParser();
		InformeNorma43 infN43 = new InformeNorma43();

		String strRegistro = "";
		String strTrozoPendiente = "";
		int nPos = 0;

		while ((strRegistro = leerRegistro(reader, strCharset, strTrozoPendiente)) != null) {

			// A marker found at position 0 is not treated as a split. For "22...==Trozo==1234",
			// the record is "22..." and "1234" becomes the start of the next read.
			if ((nPos = strRegistro.indexOf(strIdTrozo)) > 0) {
				strTrozoPendiente = strRegistro.substring(nPos + strIdTrozo.length());
				strRegistro = strRegistro.substring(0, nPos);

			} else {
				// El trozo pendiente ya se ha consumido en este registro
				strTrozoPendiente = "";
			}

			// Returns null for blank lines and for tolerated invalid "00"/"11" lines, which are
			// then neither added to the report nor counted.
			Registro registro = procesarLinea(strRegistro, tipoValidacion);
			if (registro != null) {
				incorporarRegistroAInforme(registro, infN43, tipoValidacion);
				contadorRegistros++;

				// Takes the record's error only while the status is still OK, so a warning already
				// set by the account checks in incorporarRegistroAInforme is not replaced.
				if (error == Codes.OK && registro.getError() != null)
					setError(registro.getError());
			}
		}
		return infN43;
	}

	/**
	 * Returns the next record of up to 80 characters, starting with strTrozoPendiente. The reader
	 * of the flat files does the work, with the "==Trozo==" marker for a record cut short by a
	 * line break.
	 */
	protected static String leerRegistro(Reader reader, String encoding, String strTrozoPendiente) {
		return Lectura.leerRegistro(reader, encoding, strTrozoPendiente, Registro.LONGITUD_REGISTRO);
	}

	/**
	 * Resets the sequencing state, error and contadorRegistros. The report fields are not reset
	 * here.
	 */
	private void reiniciarParser() {
		error = Codes.OK;
		contadorRegistros = 1;
		registroCabeceraCuentaActual = null;
		modalidadExtractoCuentaActual = null;
		tipoRegistroAnterior = null;
		contadorRegistrosComplementariosMovimiento = 0;
		registroCabeceraCuentaInformado = null;
		registroMovimientoInformado = null;
		registroEquivalenciaInformado = null;
		numeroRegistrosFichero = 0;
	}

	/**
	 * Chooses the assembly step by the record's runtime class. Headers and complements are only
	 * stored, and "22" and "33" store the pending movement. A "33" also closes the account, and
	 * "88" checks the record count.
	 */
	private void incorporarRegistroAInforme(Registro registro, InformeNorma43 informe, TipoValidacion tipoValidacion)
			throws ServiceException, UnmarshallException {
		if (registro instanceof RegistroCabeceraFichero) {
			// Se incorpora la cabecera de fichero al informe
			regCabeceraFichero = ((RegistroCabeceraFichero) registro).toBean();
			informe.setRegCabeceraFichero(regCabeceraFichero);

		} else if (registro instanceof RegistroCabeceraCuenta) {
			registroCabeceraCuentaInformado = (RegistroCabeceraCuenta) registro;
			regCabeceraCuentaActual = registroCabeceraCuentaInformado.toBean();

		} else if (registro instanceof RegistroMovimientoCuenta) {

			// Validar que las fechas de operación del movimiento esté entre la
			// fecha inicial y final del extracto
			validarFechasMovimiento((RegistroMovimientoCuenta) registro);

			// Si hay registros informados de movimiento anteriores, hay que insertar los
			// registros informados en los registros de movimientos cuenta actual
			if (registroMovimientoInformado != null) {
				// The previous movement is complete once a new "22" arrives, so it is stored with
				// its pending complements before this record becomes the pending one.
				registrosMovimientosCuentaActual.add(crearRegistrosMovimientosConRegistrosInformados());
				// Se limpian los registros informados del movimiento
				limpiarRegistrosInformadosDeMovimiento();
			} else { // Es el primer dato informado del movimiento
				registrosMovimientosCuentaActual = new ArrayList<RegistrosMovimiento>();
			}

			registroMovimientoInformado = (RegistroMovimientoCuenta) registro;

		} else if (registro instanceof RegistroComplemConceptoGeneral) {
			// Created on demand, because the list is set to null each time a movement is stored.
			if (registrosComConceptoActual == null)
				registrosComConceptoActual = new ArrayList<RegCompConcepto>();

			registrosComConceptoActual.add(((RegistroComplemConceptoGeneral) registro).toBean());

		} else if (registro instanceof RegistroComplemEquivImporte) {
			registroEquivalenciaInformado = (RegistroComplemEquivImporte) registro;

		} else if (registro instanceof RegistroFinalCuenta) {

			// Si hay registro de movimiento informado se incorpora a la lista de
			// movimientos de cuenta ( Es el último movimiento)
			if (registroMovimientoInformado != null) {
				// A "33" ends the last movement of the account, since no further "22" will flush
				// it.
				registrosMovimientosCuentaActual.add(crearRegistrosMovimientosConRegistrosInformados());
			}

			// Se limpian los registros informados de movimiento
			limpiarRegistrosInformadosDeMovimiento();

			// Se incorpora la cuenta completa al informe
			if (informe.getRegistrosCuentas() == null)
				informe.setRegistrosCuentas(new ArrayList<RegistrosCuenta>());

			informe.getRegistrosCuentas()
					.add(crearRegistrosCuentaConRegistrosInformados((RegistroFinalCuenta) registro));

			// Se prepara la lista de movimientos de la siguiente cuenta
			registrosMovimientosCuentaActual = new ArrayList<RegistrosMovimiento>();

		} else if (registro instanceof RegistroFinFichero) {

			RegistroFinFichero regFinFich = (RegistroFinFichero) registro;

			// parseUnsignedInt throws NumberFormatException for blanks or non-digits. For the
			// sequence 00, 11, 22, 23, 33, 88 the real count is 4, so the "88" must declare 4.
			if (Integer.parseUnsignedInt(regFinFich.numeroRegistros.getValor()) != numeroRegistrosFichero) {
				setError(Codes.WARN);
				LOGGER.warn("Registro " + contadorRegistros + " - El numero de registros indicado ("
						+ Integer.parseUnsignedInt(regFinFich.numeroRegistros.getValor())
						+ ") no coincide con el numero real (" + numeroRegistrosFichero + ")");
			}

			RegFinalFichero regFinalFichero = regFinFich.toBean();
			informe.setRegFinalFichero(regFinalFichero);

			// In permissive mode the count restarts after each "88", so the next 00…88 block is
			// checked on its own. In other modes the count keeps growing.
			if (tipoValidacion.equals(TipoValidacion.Permisiva))
				numeroRegistrosFichero = 0;

		}

	}

	private RegistrosMovimiento crearRegistrosMovimientosConRegistrosInformados() throws UnmarshallException {

		// A matching currency is only logged here; error is not changed.
		if ((registroEquivalenciaInformado != null) && (registroCabeceraCuentaInformado.claveDivisa.getValor()
				.equals(registroEquivalenciaInformado.claveDivisaOrigen.getValor())))
			LOGGER.warn("Registro " + contadorRegistros
					+ " - La divisa del registro de equivalencia debe ser distinta a la divisa de la cuenta");

		RegCompEquivalencia regCompEquivalencia = null;
		if (registroEquivalenciaInformado != null)
			regCompEquivalencia = registroEquivalenciaInformado.toBean();

		RegPrincipalMovimiento regPrincipalMovimiento = null;
		if (registroMovimientoInformado != null)
			regPrincipalMovimiento = registroMovimientoInformado.toBean();

		RegistrosMovimiento registrosMovimiento = new RegistrosMovimiento(regPrincipalMovimiento,
				registrosComConceptoActual, regCompEquivalencia);

		return registrosMovimiento;

	}

	private RegistrosCuenta crearRegistrosCuentaConRegistrosInformados(RegistroFinalCuenta registroFinalCuenta)
			throws ServiceException, UnmarshallException {

		// Key fields are checked first. The totals check then runs on the built RegistrosCuenta,
		// and both checks only warn.
		validarCamposCuentaCabecera(registroFinalCuenta);

		RegistrosCuenta registrosCuenta = new RegistrosCuenta(regCabeceraCuentaActual, registrosMovimientosCuentaActual,
				registroFinalCuenta.toBean());

		// Revisar las validaciones del registro de la cuenta
		validarRegistrosCuenta(registrosCuenta, registroFinalCuenta);

		return registrosCuenta;
	}

	private void validarCamposCuentaCabecera(RegistroFinalCuenta registroFinalCuenta) throws UnmarshallException {

		// Compares entity, office, account number and currency with the latest "11". Each mismatch
		// sets WARN and logs a message, and parsing goes on.
		if (!registroFinalCuenta.claveEntidad.getValor()
				.equals(registroCabeceraCuentaActual.claveEntidad.getValor())) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " - La clave de la entidad del registro de final de cuenta es distinta de la clave de la entidad del registro de cabecera");
		}
		if (!registroFinalCuenta.claveOficina.getValor()
				.equals(registroCabeceraCuentaActual.claveOficina.getValor())) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " - La clave de la oficina del registro de final de cuenta es distinta de la clave de la oficina del registro de cabecera");
		}
		if (!registroFinalCuenta.numeroCuenta.getValor()
				.equals(registroCabeceraCuentaActual.numeroCuenta.getValor())) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " - El numero de cuenta del registro de final de cuenta es distinto del numero de cuenta del registro de cabecera");
		}
		if (!registroFinalCuenta.claveDivisa.getValor()
				.equals(registroCabeceraCuentaActual.claveDivisa.getValor())) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " - La divisa del registro de final de cuenta es distinta de la divisa del registro de cabecera");
		}

	}

	private void validarRegistrosCuenta(RegistrosCuenta registrosCuenta, RegistroFinalCuenta registroFinalCuenta)
			throws UnmarshallException {
		// VALIDACIONES DE IMPORTES DE LOS MOVIMIENTOS / REGISTRO DE FINAL DE CUENTA
		// PRIMERO REALIZAR CONTEO PARA COMPROBACIONES

		int apuntesHaber = 0, apuntesDebe = 0;
		// These are boxed Longs, so the later checks use equals. Using == would compare references
		// for values outside the small cached range.
		Long totalHaber = 0L, totalDebe = 0L;

		if (registrosCuenta.getRegistrosMovimientos() != null)
			for (RegistrosMovimiento rMovimiento : registrosCuenta.getRegistrosMovimientos()) {

				RegPrincipalMovimiento rPrincipal = rMovimiento.getRegPrincipalMovimiento();

				if (rPrincipal != null) {

					// Any code other than "1", including blanks, counts as a credit (haber).
					if (!rPrincipal.getClaveDebeOHaber().equals(CLAVE_IMPORTE_DEUDOR)) {
						apuntesHaber++;
						// Long.valueOf throws NumberFormatException on a non-numeric amount, and
						// this method does not catch it.
						totalHaber = totalHaber + Long.valueOf(rPrincipal.getImporte());
					} else {
						apuntesDebe++;
						totalDebe = totalDebe + Long.valueOf(rPrincipal.getImporte());
					}
				}
			}

		RegFinalCuenta regFinalCuenta = registrosCuenta.getRegFinalCuenta();

		// Integer.valueOf is unboxed for the != comparison with an int, so the values are compared
		// as numbers.
		if (apuntesHaber != Integer.valueOf(regFinalCuenta.getNumApuntesHaber())) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " - El numero de apuntes haber especificados en el resumen del extracto ("
					+ regFinalCuenta.getNumApuntesHaber() + ") no coincide con el numero de apuntes haber real ("
					+ apuntesHaber + ")");
		}

		if (apuntesDebe != Integer.valueOf(regFinalCuenta.getNumApuntesDebe())) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " - El numero de apuntes debe especificados en el resumen del extracto ("
					+ regFinalCuenta.getNumApuntesDebe() + ") no coincide con el numero de apuntes debe real ("
					+ apuntesDebe + ")");
		}

		if (!totalHaber.equals(Long.valueOf(regFinalCuenta.getTotalImportesHaber()))) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " -  El importe total al haber especificado en el resumen del extracto ("
					+ regFinalCuenta.getTotalImportesHaber()
					+ ") no coincide con la suma de importes al haber real (" + totalHaber + ")");
		}

		if (!totalDebe.equals(Long.valueOf(regFinalCuenta.getTotalImportesDebe()))) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " - El importe total al debe especificado en el resumen del extracto: "
					+ regFinalCuenta.getTotalImportesDebe()
					+ ") no coincide con la suma de importes al debe real (" + totalDebe + ")");
		}

		// VALIDACION DE CALCULO DE SALDO

		// PRIMERO DETERMINAR SI ES DEBE O HABER

		// Recoger signo de saldo inicial
		RegCabeceraCuenta regCabeceraCuenta = registrosCuenta.getRegCabeceraCuenta();
		Long signoSaldoInicial = 1L;

		if (regCabeceraCuenta.getClaveDebeOHaber().equals(CLAVE_IMPORTE_DEUDOR)) {
			// Es negativo
			signoSaldoInicial = -1L;
		}

		// El saldoFinal es = saldo inicial con signo + totalHaber - totalDebe
		Long saldoFinal = Long.valueOf(regCabeceraCuenta.getImporteSaldoInicial()) * signoSaldoInicial
				+ Long.valueOf(regFinalCuenta.getTotalImportesHaber())
				- Long.valueOf(regFinalCuenta.getTotalImportesDebe());

		// Recoger si el signo del saldo final es negativo
		Long signoSaldoFinal = 1L;
		if (regFinalCuenta.getCodigoSaldoFinal().equals(CLAVE_IMPORTE_DEUDOR)) {
			signoSaldoFinal = -1L;
		}

		if (!saldoFinal.equals(Long.valueOf(regFinalCuenta.getSaldoFinal()) * signoSaldoFinal)) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " -  El saldo final especificado en el resumen del extracto ("
					+ regFinalCuenta.getSaldoFinal() + ") no coincide con el calculo del saldo final real ("
					+ saldoFinal + ")");
		}
	}

	/**
	 * The fields are set to null rather than cleared, because the lists and beans already belong
	 * to the stored RegistrosMovimiento.
	 */
	private void limpiarRegistrosInformadosDeMovimiento() {
		registroMovimientoInformado = null;
		registroEquivalenciaInformado = null;
		registrosComConceptoActual = null;
	}

	/**
	 * All three dates use yyMMdd. A value that cannot be parsed throws DateTimeParseException,
	 * which this method does not catch.
	 */
	private void validarFechasMovimiento(RegistroMovimientoCuenta registroMovimientoCuenta) throws UnmarshallException {
		LocalDate fechaIniExt = LocalDate.parse(registroCabeceraCuentaActual.fechaInicial.getValor(), dtfRegistros);
		LocalDate fechaFinExt = LocalDate.parse(registroCabeceraCuentaActual.fechaFinal.getValor(), dtfRegistros);
		LocalDate fechaOperMov = LocalDate.parse(registroMovimientoCuenta.fechaOperacion.getValor(), dtfRegistros);

		if (fechaOperMov.isBefore(fechaIniExt)) {
			error = Codes.WARN;
			LOGGER.warn("Registro " + contadorRegistros
					+ " -  La fecha de operacion del movimiento no puede ser anterior a la fecha inicial del extracto");
		}

		if (fechaOperMov.isAfter(fechaFinExt)) {
			LOGGER.warn("Registro " + contadorRegistros
					+ " - La fecha de operacion del movimiento no puede ser posterior a la fecha final del extracto");
		}
	}

	private Registro procesarLinea(String linea, TipoValidacion tipoValidacion) throws UnmarshallException {

		LOGGER.debug("ProcesarLinea " + linea);
		// Blank lines are dropped before any length or code check, so they never change the
		// counters or tipoRegistroAnterior.
		if (linea.matches(REGEX_CADENA_ESPACIOS)) { // Líneas en blanco
			LOGGER.debug("Se ignoran las lineas en blanco");
			return null;
		}

		// Only lines that are too long are rejected here. Shorter lines go on to informarCampos.
		if (linea.length() > Registro.LONGITUD_REGISTRO) {
			error = Codes.ERROR_FICHERO;
			throw new UnmarshallException("Registro " + contadorRegistros + " - La longitud del registro no es valida: "
					+ linea.length() + ". Debe ser de " + Registro.LONGITUD_REGISTRO + " caracteres");
		}

		// Crear y cargar el registro correspondiente con el contenido de la línea
		String codigoRegistro = linea.substring(0, 2);
		// The code is the first two characters. Building the record also resets the "23" counter
		// and may replace the current headers.
		Registro registro = crearRegistroSinValores(codigoRegistro, tipoValidacion);

		if (registro == null) {
			error = Codes.ERROR_FICHERO;
			throw new UnmarshallException(
					"Registro " + contadorRegistros + " - Codigo de registro desconocido: " + linea.substring(0, 2));
		}

		// Validar el registro según el tipo y validación indicada
		if (!registro.informarCampos(linea, tipoRegistroAnterior, tipoValidacion)) {

			// The first field is tested with contains, not equals. A failed line whose first field
			// holds "00" or "11" is dropped without error, and any other failed line stops the
			// parse.
			if (!registro.campos.get(0).getValor().contains("00") && !registro.campos.get(0).getValor().contains("11")) {
				error = Codes.ERROR_FICHERO;
				throw new UnmarshallException("Registro " + contadorRegistros + " - La linea no es un registro valido");
			} else {

				return null;// El registro es erroneo pero contiene identificador de "00" o "11"
			}
		}

		if (registro.getError() != Codes.OK)
			setError(registro.getError());

		// Updated only after the record is accepted. Codes without a case, such as "00", leave it
		// null.
		tipoRegistroAnterior = identificarTipoRegistro(codigoRegistro);

		// Sumar el registro para el cálculo de posteriores validaciones
		// No se cuentan ni la cabecera de fichero ni el registro de fin de fichero
		if (tipoRegistroAnterior != null && !tipoRegistroAnterior.equals(TipoRegistro.CABECERA_ARCHIVO)
				&& !tipoRegistroAnterior.equals(TipoRegistro.FIN_FICHERO))
			numeroRegistrosFichero++;

		return registro;
	}

	private Registro crearRegistroSinValores(String codigoRegistro, TipoValidacion tipoValidacion) {
		Registro registro = null;
		// The reset also happens for unknown codes, so any line that is not a "23" breaks a
		// concept sequence.
		if (!codigoRegistro.equals("23"))
			contadorRegistrosComplementariosMovimiento = 0;

		switch (codigoRegistro) {
		case "00":
			registroCabeceraFicheroActual = new RegistroCabeceraFichero();
			registro = registroCabeceraFicheroActual;
			break;

		case "11":
			registroCabeceraCuentaActual = new RegistroCabeceraCuenta();
			registro = registroCabeceraCuentaActual;
			break;

		case "22":
			// Identificación de la modalidad de información del extracto (informado en el
			// registro de cabecera de cuenta)
			String sModalidad = registroCabeceraCuentaActual.getModalidadInformacion().getValor();
			// A modality value other than "1", "2" or "3" yields null, which is passed to
			// RegistroMovimientoCuenta as it is.
			modalidadExtractoCuentaActual = identificarModalidad(sModalidad);
			registro = new RegistroMovimientoCuenta(modalidadExtractoCuentaActual, tipoValidacion);
			break;

		case "23":
			// Pre-increment, so consecutive "23" records receive 1, 2, 3 and so on.
			registro = new RegistroComplemConceptoGeneral(++contadorRegistrosComplementariosMovimiento);
			break;

		case "24":
			registro = new RegistroComplemEquivImporte();
			break;

		case "33":
			registro = new RegistroFinalCuenta();
			break;

		case "88":
			registro = new RegistroFinFichero();
			break;
		}

		return registro;
	}

	/**
	 * Exact string match, so "01" or " 1" gives null.
	 */
	Modalidad identificarModalidad(String codigoModalidad) {
		Modalidad modalidad = null;

		if (codigoModalidad.equals("1"))
			modalidad = Modalidad.Modalidad1;
		else if (codigoModalidad.equals("2"))
			modalidad = Modalidad.Modalidad2;
		else if (codigoModalidad.equals("3"))
			modalidad = Modalidad.Modalidad3;

		return modalidad;
	}

	/**
	 * Has no case for "00", so the file header and unknown codes map to null.
	 */
	private TipoRegistro identificarTipoRegistro(String codigoRegistro) {
		TipoRegistro tipoRegistro = null;

		switch (codigoRegistro) {
		case "11":
			tipoRegistro = TipoRegistro.CABECERA_CUENTA;
			break;
		case "22":
			tipoRegistro = TipoRegistro.MOVIMIENTO_CUENTA;
			break;
		case "23":
			tipoRegistro = TipoRegistro.COMPLEMENTARIO_CONCEPTO;
			break;
		case "24":
			tipoRegistro = TipoRegistro.COMPLEMENTARIO_CONCEPTO_EQUIVALENTE_IMPORTE;
			break;
		case "33":
			tipoRegistro = TipoRegistro.FINAL_CUENTA;
			break;
		case "88":
			tipoRegistro = TipoRegistro.FIN_FICHERO;
			break;
		}

		return tipoRegistro;
	}

	/**
	 * Overwrites the status without checking it, so a later WARN can replace an earlier, more
	 * serious code.
	 */
	private void setError(Codes error) {
		this.error = error;
	}

	/**
	 * Status of the latest parse. The path overload of unmarshall returns null on failure, so
	 * callers of that overload should read this value.
	 */
	public Codes getError() {
		return error;
	}
}
