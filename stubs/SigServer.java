// Stand-in for the S.I.G. server (ugb_info.php), which can't be had here. It serves the clients of
// each UGB from clientes.txt beside it and appends each record it receives, with its UGB, to the
// file named on the command line. It listens on this machine only.
// Run from the project's root: java stubs/SigServer.java <port> <records file>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SigServer {
	static final Path CLIENTES = Paths.get("stubs", "clientes.txt");
	// A flat JSON object, whose strings may hold braces.
	static final Pattern OBJETO = Pattern.compile("\\{(?:[^{}\"]|\"(?:[^\"\\\\]|\\\\.)*\")*\\}");
	static final String[] CAMPOS = { "_id", "cl_cod", "inicio", "fim", "obs" };
	static Path lancamentos;

	public static void main(String[] args) throws IOException {
		lancamentos = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/ugb_info.php", SigServer::responde);
		server.start();
		System.out.println("S.I.G. stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	static void responde(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String par : query == null ? new String[0] : query.split("&")) {
			String[] kv = par.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String ugb = q.get("id_dep"), acao = q.get("acao"), resposta;
		if (ugb == null || ugb.isEmpty()) resposta = erro("id_dep não informado");
		else if ("carregamento_clientes".equals(acao)) resposta = clientes(ugb);
		else if ("carregamento_salva".equals(acao))
			resposta = salva(ugb, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		else resposta = erro("acao desconhecida: " + acao);
		byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	// clientes.txt: one client a line, as ugb;id_cliente;clnome
	static String clientes(String ugb) throws IOException {
		StringBuilder ret = new StringBuilder();
		for (String linha : Files.readAllLines(CLIENTES, StandardCharsets.UTF_8)) {
			String[] c = linha.split(";", 3);
			if (c.length < 3 || !c[0].equals(ugb)) continue;
			if (ret.length() > 0) ret.append(',');
			ret.append("{\"id_cliente\":").append(texto(c[1])).append(",\"clnome\":").append(texto(c[2])).append('}');
		}
		return "{\"err\":\"\",\"ret\":[" + ret + "]}";
	}

	static String salva(String ugb, String corpo) throws IOException {
		corpo = corpo.trim();
		if (!corpo.startsWith("[") || !corpo.endsWith("]")) return erro("corpo não é um array JSON");
		StringBuilder linhas = new StringBuilder();
		Matcher m = OBJETO.matcher(corpo);
		while (m.find()) {
			for (String campo : CAMPOS)
				if (!m.group().contains("\"" + campo + "\":")) return erro("registro sem " + campo + ": " + m.group());
			linhas.append(ugb).append('\t').append(m.group()).append('\n');
		}
		if (!m.replaceAll("").matches("\\[[\\s,]*\\]")) return erro("corpo não é um array de registros");
		Files.writeString(lancamentos, linhas, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.print(linhas);
		return erro("");
	}

	static String erro(String err) {
		return "{\"err\":" + texto(err) + "}";
	}

	static String texto(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
