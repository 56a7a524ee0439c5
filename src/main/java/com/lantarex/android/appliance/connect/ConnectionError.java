/*
 * Lists the possible connection outcomes, and most of them carry a set of translated messages.
 * localizedMessage picks one translation for DeviceInfo.LOCALE. SERVER_MESSAGE and SUCCESS have no
 * translations, and hasMessages lets ApplianceException fall back to the server's own text for
 * them. Only SUCCESS sets the success flag to true.
 */
package com.lantarex.android.appliance.connect;

import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.locale.LocalizedStrings;

public enum ConnectionError {
	/**
	 * Every list uses the same language order: English first, then German, two Spanish, Finnish,
	 * French, Italian, Japanese, Dutch, two Portuguese, Swedish, Turkish and two Chinese variants.
	 * A new constant must supply all fifteen strings in that order.
	 */
	UNINITIALIZED(new LocalizedStrings("Internal Error.", "Interner Fehler.", "Error interno.", "Error interno.", "Sisäinen virhe.", "Erreur interne.", "Errore interno.", "内部エラー。", "Interne fout.", "Erro Interno.", "Erro interno.", "Internt fel.", "Dahili Hata.", "內部錯誤。", "内部错误。")),
	UNKNOWN(new LocalizedStrings("An unknown error occurred.", "Es ist ein unbekannter Fehler aufgetreten.", "Se produjo un error desconocido.", "Se ha producido un error desconocido.", "Tapahtui tuntematon virhe.", "Une erreur inconnue s'est produite.", "Si è verificato un errore sconosciuto.", "不明なエラーが発生しました。", "Er is een onbekende fout opgetreden.", "Ocorreu um erro desconhecido.", "Ocorreu um erro desconhecido.", "Ett okänt fel inträffade.", "Bilinmeyen bir hata oluştu.", "發生不明錯誤。", "发生未知错误。")),
	/**
	 * ApplianceQuery uses this for any connect IOException other than timeouts and malformed URLs,
	 * and ConnectionFactory uses it for an address that does not resolve.
	 */
	HOST_NOT_FOUND(new LocalizedStrings("The hostname could not be found.", "Der Hostname konnte nicht gefunden werden.", "No se pudo encontrar el nombre de host.", "No se ha encontrado el nombre de host.", "Isäntänimeä ei löytynyt.", "Le nom d'hôte n’a pas été trouvé.", "Impossibile trovare il nome host.", "ホスト名が見つかりませんでした。", "De hostnaam kon niet worden gevonden.", "Não foi possível localizar o nome de host.", "Não foi possível localizar o nome do anfitrião.", "Det gick inte att hitta värdnamnet.", "Ana bilgisayar adı bulunamadı.", "找不到該主機名稱。", "无法找到主机名。")),
	INVALID_HOST(new LocalizedStrings("The hostname is invalid.", "Der Hostname ist ungültig.", "El nombre de host no es válido.", "El nombre de host no es válido.", "Isäntänimi on virheellinen.", "Le nom d'hôte est invalide.", "Il nome host non è valido.", "ホスト名は無効です。", "De hostnaam is ongeldig.", "O nome de host é inválido.", "O nome do anfitrião é inválido.", "Värdnamnet är ogitligt.", "Ana bilgisayar adı geçersiz.", "主機名稱無效。", "主机名无效。")),
	/**
	 * ConnectionFactory also uses this for any failed socket connect, not only for one that runs
	 * out of time.
	 */
	TIMED_OUT(new LocalizedStrings("The connection timed out.", "Zeitüberschreitung für Verbindung.", "Se ha agotado el tiempo de espera de conexión.", "Se ha superado el tiempo de espera de la conexión.", "Yhteyden aikakatkaisu.", "Le délai de connexion a expiré.", "La connessione è scaduta.", "接続がタイムアウトしました。", "De wachttijd van de verbinding is verstreken.", "Tempo limite da conexão esgotado.", "O tempo limite da ligação excedido.", "Tidsgräns för anslutningen överskreds.", "Bağlantı zaman aşımına uğradı.", "連線逾時。", "连接超时。")),
	/**
	 * ConnectionFactory throws this only when verification is on and the default hostname verifier
	 * rejects the session for the host.
	 */
	SSL_ERROR(new LocalizedStrings("An SSL handshake error occurred.", "Beim SSL-Handshake ist ein Fehler aufgetreten.", "Error en el protocolo de enlace SSL.", "Se ha producido un error de protocolo de enlace SSL.", "Ilmeni SSL-kättelyvirhe.", "Une erreur SSL handshake est survenue.", "Si è verificato un errore di handshake SSL.", "SSL ハンドシェイク エラーが発生しました。", "Er is een SSL-handshake-fout opgetreden.", "Ocorreu um erro de cumprimento SSL.", "Ocorreu um erro de handshake de SSL.", "Ett SSL-handskakningfel inträffade.", "SSL protokol uyuşma hatası oluştu.", "SSL 交握期間發生錯誤。", "发生 SSL 握手错误。")),
	/**
	 * Thrown when a host answers but its reply lacks the expected status line or cannot be read.
	 */
	NOT_AN_APPLIANCE(new LocalizedStrings("The hostname provided is not a Vantix Box.", "Der angegebene Hostname ist keine Vantix Box.", "El nombre de host brindado no es un Vantix Box.", "El nombre de host facilitado no es un Vantix Box.", "Annettu isäntänimi ei ole Vantix Box.", "Le nom d'hôte fourni n'est pas une Vantix Box.", "Il nome host fornito non è un Vantix Box.", "提供されたホスト名は Vantix Box ではありません。", "De gegeven hostnaam is geen Vantix Box.", "O nome de host fornecido não é um Vantix Box.", "O nome de anfitrião fornecido não é uma Vantix Box.", "Det angivna värdnamnet är inte en Vantix Box.", "Verilen ana bilgisayar adı bir Vantix Box değil.", "所提供的主機名稱不是 Vantix Box。", "提供的主机名不是 Vantix Box。")),
	OLD_APPLIANCE(new LocalizedStrings("The Vantix Box does not run a version of the Vantix software that supports this software.", "Die Vantix Box verwendet keine Version der Vantix-Software, die diese Software unterstützt.", "El Vantix Box no está ejecutando una versión del software de Vantix que es compatible con este software.", "El Vantix Box ejecuta una versión del software Vantix que no admite este programa.", "Vantix Box ei käytä Vantix-ohjelmiston versiota, joka tukee tätä ohjelmistoa.", "La Vantix Box ne dispose pas d'une version du logiciel Vantix qui prend en charge ce logiciel.", "Vantix Box non esegue una versione del software Vantix che supporta questo software.", "Vantix Box は、このソフトウェアをサポートしている Vantix ソフトウェアのバージョンを実行していません。", "De Vantix Box voert geen versie van de Vantix-software uit die deze software ondersteunt.", "O Vantix Box não executa uma versão do software Vantix que suporte este software.", "A Vantix Box não executa uma versão do software Vantix que suporta este software.", "Vantix Box använder en version av Vantix programvara som inte stödjer denna programvara.", "Vantix Box, Vantix yazılımının bu yazılımı destekleyen bir versiyonunu çalıştırmaz.", "Vantix Box 所執行的 Vantix 軟體版本不支援此軟體。", "Vantix Box 不运行支持此软件的 Vantix 软件版本。")),
	NO_PROTOCOL_HANDLERS(new LocalizedStrings("Do not include a protocol in the address (such as http://).", "Geben Sie kein Protokoll in der Adresse an (z. B. http://).", "No incluya un protocolo en la dirección (por ejemplo: http://).", "No incluya un protocolo en la dirección (como http://).", "Älä lisää protokollaa osoitteeseen (esim. http://).", "N'ajoutez pas de protocole dans l'adresse (comme http://).", "Non includere un protocollo nell’indirizzo (ad es. http://).", "アドレスにプロトコル (例： http://) が含まれていません。", "Geen protocol in het adres opnemen (zoals http://).", "Não inclua um protocolo no endereço (como http://).", "Não inclua protocolos no endereço (por exemplo, http://).", "Inkludera inte ett protokoll i adressen (såsom http://).", "Adrese bir protokol eklemeyin (örneğin http:// gibi).", "位址中不需包含通訊協定（例如 http://）。", "地址中不包含协议（例如 http://）。")),
	NETWORK_DOWN(new LocalizedStrings("There is no network connection.", "Keine Netzwerk-Verbindung verfügbar.", "No hay ninguna conexión de red.", "No hay conexión de red.", "Verkkoyhteyttä ei ole.", "Il n'y a pas de connexion réseau.", "Nessuna connessione di rete.", "ネットワーク接続がありません。", "Er is geen netwerkverbinding.", "Não existe nenhuma conexão de rede.", "Não há ligação à rede.", "Det finns ingen nätverksanslutning.", "Ağ bağlantısı yok.", "沒有網路連線。", "没有网络连接。")),
	/**
	 * Has no translations, so for this error ApplianceException returns the server text passed to
	 * its String constructor.
	 */
	SERVER_MESSAGE(false),
	/**
	 * The only constant whose success flag is true; it also has no messages, so localizedMessage
	 * returns an empty string.
	 */
	SUCCESS(true);
	
	/**
	 * Null only for the two constants built from a boolean; every lookup checks it first.
	 */
	private final LocalizedStrings messages;
	/**
	 * Set to false by the message constructor, so only the boolean constructor can mark success.
	 */
	private final boolean success;
	
	/**
	 * Used by every constant that has translations; all such constants count as failures.
	 */
	private ConnectionError(LocalizedStrings strings) {
		success = false;
		messages = strings;
	}
	
	/**
	 * Used by SERVER_MESSAGE and SUCCESS; the null messages field marks them as having no fixed
	 * text.
	 */
	private ConnectionError(boolean status) {
		success = status;
		messages = null;
	}
	
	/**
	 * Returns an empty string rather than null when there are no messages.
	 */
	public String localizedMessage() {
		return messages != null ? messages.forLocale(DeviceInfo.LOCALE) : "";
	}
	
	/**
	 * True for every constant except SERVER_MESSAGE and SUCCESS.
	 */
	public boolean hasMessages() {
		return messages != null;
	}
}
