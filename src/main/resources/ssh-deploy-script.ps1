# The agent's deploy on Windows, as ssh-deploy-script.sh does elsewhere. The app sets the variables
# above this script ($cli_url_Windows_AMD64, ...) and reads the markers it prints; the agent it starts
# then serves the app over the same input and output.

function Stop-Deploy($code) {
    Write-Output "~EXIT CODE $code"
    exit $code
}

function Get-RemoteFile($url, $path) {
    Write-Output "~DOWNLOAD FILE $url $path"
    while ($true) {
        $answer = [Console]::In.ReadLine()
        if (($answer -eq $null) -or ($answer -eq "~END DOWNLOAD FILE $url")) { break }
    }
    [void][Console]::In.ReadLine()
}

function Get-Setting($name) {
    Get-Variable -Name $name -ValueOnly -ErrorAction SilentlyContinue
}

Write-Output "~OS Windows"
$arch = if ($env:PROCESSOR_ARCHITECTURE -eq "ARM64") { "ARM64" } else { "AMD64" }
$suffix = "Windows_$arch"
$cliUrl = Get-Setting "cli_url_$suffix"
$cliSha = Get-Setting "cli_sha256_$suffix"
$jbrUrl = Get-Setting "jbr_url_$suffix"
$jbrName = Get-Setting "jbr_name_$suffix"
$jbrSha = Get-Setting "jbr_sha256_$suffix"

if (-not (Get-Command tar -ErrorAction SilentlyContinue)) { Stop-Deploy 89 }
$cacheDir = if ($cache_dir) { $cache_dir } else { Join-Path $env:LOCALAPPDATA "JetBrains\ToolboxAgent" }
New-Item -ItemType Directory -Force -Path $cacheDir | Out-Null
$drive = (Get-Item $cacheDir).PSDrive
if ($drive.Free -and ($drive.Free / 1MB) -lt [int]$min_free_mb) { Stop-Deploy 82 }

$cliPath = $cli_path
if (-not $cliPath) {
    if (-not $cliUrl) { Stop-Deploy 90 }
    $cliPath = Join-Path $cacheDir "agent-$cliSha"
    if ($forceful_deploy -eq "true") { Remove-Item -Recurse -Force $cliPath -ErrorAction SilentlyContinue }
    if (-not (Test-Path (Join-Path $cliPath ".complete"))) {
        Write-Output "~STATUS Uploading the agent"
        $archive = Join-Path $cacheDir "agent-$cliSha.tar.gz"
        Get-RemoteFile $cliUrl $archive
        if ((Get-FileHash -Algorithm SHA256 $archive).Hash.ToLower() -ne $cliSha) { Stop-Deploy 83 }
        New-Item -ItemType Directory -Force -Path $cliPath | Out-Null
        tar -xzf $archive -C $cliPath
        if ($LASTEXITCODE -ne 0) { Stop-Deploy 88 }
        Remove-Item $archive
        New-Item -ItemType File (Join-Path $cliPath ".complete") | Out-Null
    }
}

$javaPath = $java_path
if ((-not $javaPath) -and $jbrUrl) {
    $jbrDir = Join-Path $cacheDir $jbrName
    if (-not (Test-Path (Join-Path $jbrDir ".complete"))) {
        Write-Output "~STATUS Uploading the runtime"
        $archive = Join-Path $cacheDir "$jbrName.tar.gz"
        Get-RemoteFile $jbrUrl $archive
        if ((Get-FileHash -Algorithm SHA256 $archive).Hash.ToLower() -ne $jbrSha) { Stop-Deploy 83 }
        tar -xzf $archive -C $cacheDir
        if ($LASTEXITCODE -ne 0) { Stop-Deploy 88 }
        Remove-Item $archive
        New-Item -ItemType File (Join-Path $jbrDir ".complete") | Out-Null
    }
    $javaPath = Join-Path $jbrDir "bin\java.exe"
}
if (-not $javaPath) { $javaPath = (Get-Command java -ErrorAction SilentlyContinue).Source }
if ((-not $javaPath) -or (-not (Test-Path $javaPath))) { Stop-Deploy 86 }

Write-Output "~STATUS Starting the agent"
$env:TB_JAVA_PATH = $javaPath
$env:TB_CLI_PATH = $cliPath
& $javaPath "-Dfile.encoding=UTF-8" -cp "$cliPath\lib\*" com.jetbrains.toolbox.entry.ToolboxAgentEntry --disable-stdio-logging
if ($LASTEXITCODE -ne 0) { Stop-Deploy 84 }
