/*
 * Webshell rules of the install tree (yara_precompiled_rules/webshells/webshells.yarc, compiled at
 * build time by yarac). WebshellDetectionModule scans collected .asp, .aspx, .jsp, .jspx, .php and
 * .cfm files with them; each rule that matches is a YARA hit labelled "webshells: <rule>".
 */

rule php_eval_of_request_input
{
    strings:
        $eval = /(eval|assert|system|passthru|shell_exec)\s*\(\s*(base64_decode\s*\(\s*)?\$_(GET|POST|REQUEST|COOKIE)\s*\[/ nocase
    condition:
        $eval
}

rule asp_eval_of_request_input
{
    strings:
        $eval = /(eval|execute)\s*\(?\s*request(\.form|\.querystring|\.item)?\s*\(/ nocase
    condition:
        $eval
}

rule jsp_exec_of_request_input
{
    strings:
        $exec = /Runtime\s*\.\s*getRuntime\s*\(\s*\)\s*\.\s*exec\s*\(\s*request\s*\.\s*getParameter\s*\(/
    condition:
        $exec
}
